/*
 * Stand-in for the platform's form view: the model of the form shown, and its services.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    /**
     * Makes the model of the parameter's form.
     */
    void initialize(FormShowParameter parameter);

    IDataModel getModel();

    /**
     * The service of that class the view offers (its IFormController), or null.
     */
    <T> T getService(Class<T> serviceClass);
}
