/*
 * Pairs a user id with its secret key as plain fields; both stay null until set.
 */
package kd.bos.openapi.thirdapp;

/**
 * 基本认证的代理用户与其密钥
 */
public class BasicAgentUserDto {

    private Long userId;
    private String secretKey;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
