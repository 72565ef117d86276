/*
 * Tests ApiServiceDataUtil.checkBillCount against a cap read from the OpenApi.MaxBillCountControl
 * system property. A count above the cap must fail with Data_Invalid, a count equal to the cap
 * must pass, and no property at all must mean no limit.
 */
package kd.bos.openapi.service.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

class ApiServiceDataUtilTest {

    private static final String KEY = "OpenApi.MaxBillCountControl";

    /**
     * Clearing the property after each test keeps unsetMeansNoCap independent of the order JUnit
     * runs the tests in, since the other two set the cap to 500.
     */
    @AfterEach
    void clear() {
        System.clearProperty(KEY);
    }

    @Test
    void overTheCapThrowsDataInvalid() {
        System.setProperty(KEY, "500");
        OpenApiException e = assertThrows(OpenApiException.class, () -> ApiServiceDataUtil.checkBillCount(501));
        assertEquals(ApiErrorCode.Data_Invalid, e.getApiErrorCode());
        // The message must name both the cap (500) and the rejected count (501); it is also passed
        // as the failure text so a mismatch shows what was produced.
        assertTrue(e.getMessage().contains("500") && e.getMessage().contains("501"), e.getMessage());
    }

    @Test
    void atTheCapPasses() {
        System.setProperty(KEY, "500");
        assertDoesNotThrow(() -> ApiServiceDataUtil.checkBillCount(500));
    }

    @Test
    void unsetMeansNoCap() {
        // Integer.MAX_VALUE is the largest count an int can carry, so passing here means no
        // default cap is applied.
        assertDoesNotThrow(() -> ApiServiceDataUtil.checkBillCount(Integer.MAX_VALUE));
    }
}
