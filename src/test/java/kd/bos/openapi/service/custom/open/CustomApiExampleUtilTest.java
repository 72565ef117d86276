/*
 * Pins the example text getExampleForType writes for a type name: fixed values for booleans,
 * random ones checked by pattern for strings, ints, decimals, dates and date-times, bracketed
 * examples for arrays, lists, sets and maps, a dash for an unknown type and an empty string for a
 * blank or null name. Type names match regardless of case.
 */
package kd.bos.openapi.service.custom.open;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CustomApiExampleUtilTest {

    @Test
    void scalarsByTypeNameIgnoringCase() {
        assertEquals("false", CustomApiExampleUtil.getExampleForType("Boolean"));
        assertTrue(CustomApiExampleUtil.getExampleForType("String").matches("\"[A-Za-z0-9]{5}\""));
        int i = Integer.parseInt(CustomApiExampleUtil.getExampleForType("INT"));
        // A random int example falls between 1 and 255.
        assertTrue(i >= 1 && i <= 255);
        assertTrue(CustomApiExampleUtil.getExampleForType("decimal").matches("\\d+\\.\\d{4}"));
        assertTrue(CustomApiExampleUtil.getExampleForType("date").matches("\"\\d{4}-\\d{2}-\\d{2}\""));
        assertTrue(CustomApiExampleUtil.getExampleForType("DateTime").matches("\"\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\""));
    }

    @Test
    void containersWrapTheirElementExamples() {
        assertEquals("[false]", CustomApiExampleUtil.getExampleForType("boolean[]"));
        assertEquals("[false]", CustomApiExampleUtil.getExampleForType("List<Boolean>"));
        // Order, unknown alone and shown as a dash, becomes {} inside a container, and a map key
        // of that type becomes "key".
        assertEquals("[{}]", CustomApiExampleUtil.getExampleForType("set<Order>"));
        assertTrue(CustomApiExampleUtil.getExampleForType("map<String,List<Boolean>>").matches("\\{\"[A-Za-z0-9]{5}\":\\[false\\]}"));
        assertEquals("{\"key\":{}}", CustomApiExampleUtil.getExampleForType("map<Order,Order>"));
    }

    @Test
    void unknownAndBlankTypes() {
        assertEquals("-", CustomApiExampleUtil.getExampleForType("Order"));
        assertEquals("", CustomApiExampleUtil.getExampleForType("  "));
        assertEquals("", CustomApiExampleUtil.getExampleForType(null));
    }
}
