/*
 * Holds one IP range entry: its entry id, the fromIp and toIp bounds as strings, and a policy
 * type. The class does not check that the bounds are addresses or that fromIp comes first.
 */
package kd.bos.openapi.thirdapp;

/**
 * 第三方应用允许访问的IP段
 */
public class IpInfoDto {

    private Long entryId;
    private String fromIp;
    private String toIp;
    private String policyType;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getFromIp() {
        return fromIp;
    }

    public void setFromIp(String fromIp) {
        this.fromIp = fromIp;
    }

    public String getToIp() {
        return toIp;
    }

    public void setToIp(String toIp) {
        this.toIp = toIp;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }
}
