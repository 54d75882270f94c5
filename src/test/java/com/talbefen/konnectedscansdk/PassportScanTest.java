/*
 * Tests the passport scan: the full flow from a photo with two MRZ lines to the passport data in
 * ekycResult, and PassportReaderHelper's rules for name, gender, dates and country. It also checks
 * that text without two MRZ lines is refused. line2 builds the second MRZ line from nationality,
 * birth date and sex and keeps the other fields fixed.
 */
package com.talbefen.konnectedscansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.camera.core.ImageCapture;

import com.talbefen.konnectedscansdk.entity.PassportData;

import org.junit.Test;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class PassportScanTest extends ScanTestSupport {
    /**
     * First MRZ line, with type P and issuer MYS, then the names; every run of < becomes one space
     * in the parsed name.
     */
    private static final String LINE_1 = "P<MYSABDUL<RAHMAN<<MOHAMED<FAIZAL<BIN<HASAN<";

    /**
     * Passport number A12345678 with check digit 5, nationality, birth date as YYMMDD, check digit
     * 4, sex, expiry 310415 with check digit 1, then filler and the final digits.
     */
    private static String line2(String nationality, String birthDate, char sex) {
        return "A123456785" + nationality + birthDate + "4" + sex + "3104151" + "<<<<<<<<<<<<<<06";
    }

    @Test
    public void passportScanRunsFromPhotoToResult() throws Exception {
        signIn();
        backend.giveBalance(1);
        Activity host = hostActivity();
        ImageCapture.putBeforeCamera(photo(text(page(1800, 1200), "DejaVu Sans Mono", 150, 950, 100,
                LINE_1, line2("MYS", "900101", 'M'))));

        KonnectedScanSDK.startDocumentScan(host, 1);
        MyActivity scan = openStartedScanScreen(host);
        idleUntil(scan::isFinishing);

        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(scan).getResultCode());
        // The single unit of balance is used up by this scan.
        assertEquals(0, backend.balance());
        assertEquals(List.of("SUCCESS_WITH_VALID_ID"), backend.deductedStatuses);
        assertTrue(KonnectedScanSDK.ekycResult.getPassportIsValid());
        PassportData data = KonnectedScanSDK.ekycResult.getPassport().getData();
        assertEquals("ABDUL RAHMAN MOHAMED FAIZAL BIN HASAN", data.getName());
        assertEquals("A12345678", data.getPassportNo());
        assertEquals("Male", data.getGender());
        assertEquals("1990-01-01", data.getDob());
        assertEquals("Malaysia", data.getCountry());
        assertImageSize(800, 600, data.getDocumentImageBase64()); // the whole passport crop
    }

    @Test
    public void mrzRulesForLinesGenderDatesAndCountry() {
        Activity activity = hostActivity();
        // Lines before the MRZ are ignored; sex F gives Female, and expiry 310415 gives
        // 2031-04-15.
        PassportReaderHelper.processOCR(activity, "KEMENTERIAN\nMALAYSIA\n" + LINE_1 + "\n" + line2("MYS", "900101", 'F'));
        HashMap<String, String> result = PassportReaderHelper.ocrResult;
        assertEquals("ABDUL RAHMAN MOHAMED FAIZAL BIN HASAN", result.get("name"));
        assertEquals("Female", result.get("gender"));
        assertEquals("1990-01-01", result.get("dob"));
        assertEquals("2031-04-15", result.get("expiry_date"));

        int twelveYearsAgo = Calendar.getInstance().get(Calendar.YEAR) - 12;
        String yy = String.format("%02d", twelveYearsAgo % 100);
        // Nationality XXX has no country name, so country stays null, and sex < gives Unknown; the
        // two digits of Y-12 still map to 20yy.
        PassportReaderHelper.processOCR(activity, LINE_1 + "\n" + line2("XXX", yy + "0315", '<'));
        assertEquals(twelveYearsAgo + "-03-15", PassportReaderHelper.ocrResult.get("dob"));
        assertEquals("Unknown", PassportReaderHelper.ocrResult.get("gender"));
        assertNull(PassportReaderHelper.ocrResult.get("country"));

        // Unlike the IC rule, a birth year equal to the current year is still read as 20yy, and
        // only next year's digits fall back to 19yy.
        int thisYear = twelveYearsAgo + 12;
        PassportReaderHelper.processOCR(activity, LINE_1 + "\n" + line2("MYS", String.format("%02d", thisYear % 100) + "0315", 'M'));
        assertEquals(thisYear + "-03-15", PassportReaderHelper.ocrResult.get("dob")); // a child's passport
        String nextYear = String.format("%02d", (thisYear + 1) % 100);
        PassportReaderHelper.processOCR(activity, LINE_1 + "\n" + line2("MYS", nextYear + "0315", 'M'));
        assertEquals("19" + nextYear + "-03-15", PassportReaderHelper.ocrResult.get("dob"));
    }

    @Test
    public void textWithoutTwoMrzLinesFailsAndKeepsThePreviousResult() {
        Activity activity = hostActivity();
        PassportReaderHelper.processOCR(activity, LINE_1 + "\n" + line2("MYS", "900101", 'M'));
        HashMap<String, String> previous = PassportReaderHelper.ocrResult;

        // A single MRZ line is not enough, so the helper throws.
        Exception error = assertThrows(Exception.class, () -> PassportReaderHelper.processOCR(activity, LINE_1));
        assertEquals("No proper accurate MRZ code found! Please try again", error.getMessage());
        // assertSame checks that ocrResult is still the same map object, not one replaced during
        // the failed read.
        assertSame(previous, PassportReaderHelper.ocrResult);
    }
}
