/*
 * Stand-in for the platform's basedata entity type: its number field is the bill number field,
 * its name field is "name"; the master id field is "masterid" where the form has one.
 */
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

    public String getNumberProperty() {
        return getBillNo();
    }

    public String getNameProperty() {
        return "name";
    }

    public String getMasteridPropName() {
        return getProperty("masterid") == null ? null : "masterid";
    }
}
