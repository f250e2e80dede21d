/*
 * Checks that a lead's JSON data yields the six contact fields, preferring entries flagged
 * primary, and that blank, non-JSON or absent data yields a dash for every field.
 */
package com.symetix.neoapplib.barcode;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact fields the lead card shows. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    @Test
    public void dataInfoTakesThePrimaryEntriesAndEnglishWithoutRussian() {
        // Single quotes become double ones so the JSON can sit in a Java literal; in each list the
        // primary entry is not the first one, so taking the first entry would fail the
        // expectations below.
        String data = ("{'surname':'Ли','patronymic':'Ан','emails':[{'email':'a@x.example'},"
                + "{'email':'b@x.example','jvrel_prop':{'primary':true}}],'companies':[{'name':{'ru':{'str':'Первая'}}},"
                + "{'jvrel_prop':{'primary':true},'name':{'en':{'str':'Second'}},'addresses':[{'city':{'ru':{'str':'Тверь'}}},"
                + "{'jvrel_prop':{'primary':true},'city':{'en':{'str':'Paris'}},"
                + "'phones_faxes':[{'str_number':'1'},{'str_number':'2','jvrel_prop':{'primary':true}}]}]}]}").replace('\'', '"');
        // Once the data parses, a missing position gives an empty string, not the dash used when
        // nothing parses at all.
        assertEquals(Arrays.asList("Ли Ан", "Second", "", "2", "b@x.example", "Paris"), fields(data));
        assertEquals(Arrays.asList("-", "-", "-", "-", "-", "-"), fields(" "));
        assertEquals(Arrays.asList("-", "-", "-", "-", "-", "-"), fields("не JSON"));
        assertEquals("-", new Barcode(5, 0L, "X").getDataInfo().getFullName()); // a fresh scan has no data
    }

    private static List<String> fields(String data) {
        // The seven-argument constructor carries the JSON data; the fields are read back in a
        // fixed order to compare as one list.
        BarcodeDataInfo info = new Barcode(1, 1, "X", 5, 0L, data, "").getDataInfo();
        return Arrays.asList(info.getFullName(), info.getCompany(), info.getPosition(), info.getPhone(),
                info.getEmail(), info.getAddress());
    }
}
