/*
 * Checks how OptionsUtil reads save options from a map. Keys that are absent, or a null map, give
 * fixed defaults. Boolean keys accept Booleans and text but ignore other types. The three-state
 * readers return text, with "" when the key is unset.
 */
package kd.bos.openapi.service.save.service.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OptionsUtilTest {

    /**
     * A mutable map with a single entry, built under whatever key the reader looks for.
     */
    private static Map<String, Object> options(String key, Object value) {
        Map<String, Object> options = new HashMap<>();
        options.put(key, value);
        return options;
    }

    @Test
    void booleanReaderTakesBooleansAndTextOnly() {
        // A Boolean is used as it is. The text "TRUE" counts as true regardless of case, and "1"
        // counts as false rather than the default true. The integer 0 falls back to the default,
        // true.
        assertFalse(OptionsUtil.getBooleanOption(options("k", Boolean.FALSE), "k", true));
        assertTrue(OptionsUtil.getBooleanOption(options("k", "TRUE"), "k", false));
        assertFalse(OptionsUtil.getBooleanOption(options("k", "1"), "k", true));
        assertTrue(OptionsUtil.getBooleanOption(options("k", 0), "k", true));
    }

    @Test
    void absentKeysGiveTheDefaults() {
        // A null options map gives the defaults without failing.
        assertTrue(OptionsUtil.isCheckEntryId(null));
        assertTrue(OptionsUtil.isImportInit(new HashMap<>()));
        assertFalse(OptionsUtil.isFirePropChanged(new HashMap<>()));
        assertTrue(OptionsUtil.fireFieldControlRule(new HashMap<>()));
        assertEquals("true", OptionsUtil.getStrictValidation(new HashMap<>()));
        assertFalse(OptionsUtil.isOnlyNew(new HashMap<>()));
    }

    @Test
    void typedReadersOfText() {
        // importType "NEW" switches isOnlyNew on. A Boolean or text "True" turns the other flags,
        // and strict validation is returned as the text of its Boolean.
        assertTrue(OptionsUtil.isOnlyNew(options("importType", "NEW")));
        assertFalse(OptionsUtil.fireFieldControlRule(options("fireFieldControlRule", Boolean.FALSE)));
        assertTrue(OptionsUtil.isNeedCheckApiImportBasedataRule(options("checkApiImportBasedataRule", "True")));
        assertEquals("false", OptionsUtil.getStrictValidation(options("strictvalidation", false)));
    }

    @Test
    void threeStateReadersAreEmptyWhenUnset() {
        assertEquals("", OptionsUtil.isCheckStatus(new HashMap<>()));
        assertEquals("false", OptionsUtil.isCheckStatus(options("isCheckStatus", "false")));
        // isCheckStatus gives "false" only for lowercase "false"; "FALSE" gives "true".
        // rmStatusControl set to TRUE reads as "false".
        assertEquals("true", OptionsUtil.isCheckStatus(options("isCheckStatus", "FALSE")));
        assertEquals("", OptionsUtil.isRmStatusControl(null));
        assertEquals("false", OptionsUtil.isRmStatusControl(options("rmStatusControl", Boolean.TRUE)));
    }
}
