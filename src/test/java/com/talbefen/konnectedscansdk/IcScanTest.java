/*
 * Tests the IC scan: the full flow from front photo to back photo to the result in
 * KonnectedScanSDK.ekycResult, and the rules ICReaderHelper applies to OCR lines, dates, gender
 * and address. It also covers the failures for a mismatched back, a missing address and crops that
 * cannot be written. ICReaderHelper keeps its progress in static fields, so tests that feed lines
 * directly clear them first with resetIcState. Photos are built from text drawn on a page, so the
 * OCR sees known lines in known places.
 */
package com.talbefen.konnectedscansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.camera.core.ImageCapture;

import com.talbefen.konnectedscansdk.entity.EkycResult;
import com.talbefen.konnectedscansdk.entity.IdFrontData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IcScanTest extends ScanTestSupport {

    /**
     * A portrait photo with the lines where cropWholeIC and then cropLeftSideIC cut the front.
     */
    private static File front(String... lines) throws Exception {
        return photo(text(page(1400, 1960), "DejaVu Sans", 300, 780, 60, lines));
    }

    /**
     * A portrait photo with the number where cropWholeIC cuts the back.
     */
    private static File back(String icNumber) throws Exception {
        return photo(text(page(1400, 1960), "DejaVu Sans", 320, 1000, 60, icNumber));
    }

    /**
     * Clears every static flag and the OCR map, so a partial read left by another test cannot
     * satisfy this one.
     */
    private static void resetIcState() {
        ICReaderHelper.icFound = false;
        ICReaderHelper.nameFound = false;
        ICReaderHelper.addressFound = false;
        ICReaderHelper.isFrontICCaptured = false;
        ICReaderHelper.ocrResult = new HashMap<>();
    }

    /**
     * Feeds each line in order as front text (the true argument), then returns the map those lines
     * filled.
     */
    private static Map readFront(String... lines) {
        resetIcState();
        for (String line : lines) ICReaderHelper.processOCR(line, true);
        return ICReaderHelper.ocrResult;
    }

    @Test
    public void icScanRunsFromFrontToBackToResult() throws Exception {
        signIn();
        // Two units are given so that the single deduction for this scan leaves exactly 1 to check
        // below.
        backend.giveBalance(2);
        Activity host = hostActivity();
        // The front and back photos are queued in the order the scan asks for them.
        ImageCapture.putBeforeCamera(
                front("900101-14-5677", "AHMAD BIN ALI", "12 JALAN MERDEKA", "TAMAN BAHAGIA", "50480 KUALA LUMPUR", "SELANGOR"),
                back("900101-14-5677-02-01"));

        KonnectedScanSDK.startDocumentScan(host, 0);
        MyActivity scan = openStartedScanScreen(host);
        idleUntil(scan::isFinishing);

        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(scan).getResultCode());
        // One unit was deducted with a valid-ID status, since both sides carry the same number.
        assertEquals(1, backend.balance());
        assertEquals(List.of("SUCCESS_WITH_VALID_ID"), backend.deductedStatuses);
        EkycResult result = KonnectedScanSDK.ekycResult;
        assertTrue(result.getIdFrontIsValid());
        assertTrue(result.getIdBackIsValid());
        assertTrue(result.getIsIdFrontBackMatched());
        IdFrontData data = result.getIdFront().getData();
        assertEquals("900101-14-5677", data.getIcNo());
        assertEquals("AHMAD BIN ALI", data.getName());
        // The two lines before the zip line are joined into one street with a space.
        assertEquals("12 JALAN MERDEKA TAMAN BAHAGIA", data.getStreet());
        assertEquals("50480", data.getZipCode());
        assertEquals("KUALA LUMPUR", data.getCity());
        assertEquals("SELANGOR", data.getState());
        // Date of birth and gender come from the IC number: 900101 becomes 1990-01-01, and the odd
        // last digit 7 gives Male.
        assertEquals("1990-01-01", data.getDob());
        assertEquals("Male", data.getGender());
        assertImageSize(840, 603, data.getDocumentImageBase64()); // the whole front crop
    }

    @Test
    public void frontLinesAreReadInOrderOfNumberNameAndAddress() {
        // Lines before the number, "12 JALAN" before the name and the bare "JALAN" after it are
        // all left out. The address starts at "N0. 12 JALAN" and keeps every later line, joined by
        // newlines.
        Map result = readFront("MALAYSIA 1", "900101-14-5677", "12 JALAN", "AHMAD BIN ALI", "JALAN", "N0. 12 JALAN", "50480 KL", "SELANGOR");
        assertEquals("900101-14-5677", result.get("icNo"));
        assertEquals("AHMAD BIN ALI", result.get("name"));
        assertEquals("N0. 12 JALAN\n50480 KL\nSELANGOR", result.get("address"));

        // With false, the line is read as back text, and its first three groups are stored as
        // icNoTheOnBack for matching against the front.
        ICReaderHelper.processOCR("900101-14-5677-02-01", false);
        assertEquals("900101-14-5677", ICReaderHelper.ocrResult.get("icNoTheOnBack"));
    }

    @Test
    public void dobCenturyAndGenderFollowTheIcNumber() {
        // The dates depend on the current year Y, so the century rule is tested at its edge
        // whenever the test runs. The two digits of Y-12 map to 20yy, while those of Y-11 fall
        // back to 19yy.
        int twelveYearsAgo = Calendar.getInstance().get(Calendar.YEAR) - 12;
        String yy = String.format("%02d", twelveYearsAgo % 100);
        Map result = readFront(yy + "0315-14-5678");
        assertEquals(twelveYearsAgo + "-03-15", result.get("dob"));
        // The even last digit 8 gives Female; the odd 9 in the next number gives Male.
        assertEquals("Female", result.get("gender"));

        String younger = String.format("%02d", (twelveYearsAgo + 1) % 100);
        assertEquals("19" + younger + "-03-15", readFront(younger + "0315-14-5679").get("dob"));
        assertEquals("Male", ICReaderHelper.ocrResult.get("gender"));
    }

    @Test
    public void addressNeedsZipCityAndState() {
        Activity activity = hostActivity();
        // OCR slips are corrected: O becomes 0 and the extra trailing digit is dropped, so 5O4801
        // gives 50480. In the city, 1 becomes I, so 1UMPUR gives IUMPUR.
        Map details = ICReaderHelper.extractDetailsFromAddress(activity, "12 JALAN\nTAMAN\n5O4801 KUALA 1UMPUR\nSELANGOR");
        assertEquals("12 JALAN TAMAN", details.get("street"));
        assertEquals("50480", details.get("zipCode"));
        assertEquals("KUALA IUMPUR", details.get("city"));
        assertEquals("SELANGOR", details.get("state"));

        // Each address fails a different check. The method returns null and shows the reason as a
        // toast rather than throwing: no five-digit zip, a hyphenated city, an unaccepted state, a
        // null address, and a single line.
        String[][] failures = {
                {"12 JALAN\nKL KUALA LUMPUR\nSELANGOR", "Failed to capture zip code. Please try again."},
                {"12 JALAN\n50480 KUALA-LUMPUR\nSELANGOR", "Failed to capture city. Please try again."},
                {"12 JALAN\n50480 KUALA LUMPUR\nW.P.", "Failed to capture state. Please try again."},
                {null, "Failed to capture address properly. Please try again."},
                {"SELANGOR", "Failed to capture address properly. Please try again."}};
        for (String[] failure : failures) {
            assertNull(failure[0], ICReaderHelper.extractDetailsFromAddress(activity, failure[0]));
            // The main looper is idled so the toast posted by the failure has been shown before it
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(failure[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backWithAnotherNumberIsDeductedAsInvalidWithTheImageOnly() throws Exception {
        // The setup does by hand what a front capture leaves behind: the parsed lines, the split
        // address, the captured flag and a small front image.
        backend.giveBalance(1);
        Activity host = hostActivity();
        // Both helpers take their activity from a static field, which is pointed at the host here.
        ApiCallHelper.mActivity = host;
        OCRHelper.mActivity = host;
        readFront("900101-14-5677", "AHMAD BIN ALI", "12 JALAN MERDEKA", "50480 KUALA LUMPUR", "SELANGOR");
        // The raw address text is replaced by the map that extractDetailsFromAddress returns.
        ICReaderHelper.ocrResult.put("address", ICReaderHelper.extractDetailsFromAddress(host, (String) ICReaderHelper.ocrResult.get("address")));
        ICReaderHelper.isFrontICCaptured = true;
        ICReaderHelper.getInstance().imageFiles.put("wholeICFrontImageFile", photo(page(84, 60)));
        Outcome outcome = new Outcome();

        // The back number differs from the front in its last digit, 5678 against 5677.
        ICReaderHelper.getInstance().processBackIC(host, back("900101-14-5678-02-01"), outcome);
        idleUntil(outcome::arrived);

        // A mismatch still succeeds and is deducted as an invalid ID; the result keeps the front
        // image but none of the parsed fields.
        assertTrue(outcome.succeeded);
        assertEquals(List.of("SUCCESS_WITH_INVALID_ID"), backend.deductedStatuses);
        assertFalse(KonnectedScanSDK.ekycResult.getIsIdFrontBackMatched());
        IdFrontData data = KonnectedScanSDK.ekycResult.getIdFront().getData();
        assertNotNull(data.getDocumentImageBase64());
        assertNull(data.getIcNo());
        assertNull(data.getName());
    }

    @Test
    public void frontWithoutAddressResetsTheIcStateAndFails() throws Exception {
        resetIcState();
        Activity host = hostActivity();
        OCRHelper.mActivity = host;
        Outcome outcome = new Outcome();

        // A front with only a number and a name lacks an address, so it must fail and reset the
        // static progress, letting the next attempt start clean.
        ICReaderHelper.getInstance().startProcessFrontIC(host, front("900101-14-5677", "AHMAD BIN ALI"), outcome);
        idleUntil(outcome::arrived);

        assertEquals("Address is null", outcome.error.getMessage());
        assertFalse(ICReaderHelper.icFound);
        assertFalse(ICReaderHelper.nameFound);
        assertFalse(ICReaderHelper.isFrontICCaptured);
        assertTrue(ICReaderHelper.ocrResult.isEmpty());
        assertFalse(KonnectedScanSDK.ekycResult.getIdFrontIsValid());
    }

    @Test
    public void cropsThatCannotBeWrittenFailTheCapture() throws Exception {
        resetIcState();
        Activity host = hostActivity();
        // Each step must fail when its crop file cannot be written, and each with its own message.
        for (String crop : new String[]{"cropped_front_whole_ic.jpg", "cropped_back_whole_ic.jpg", "cropped_mrz_passport.jpg"}) {
            assertTrue(new File(host.getFilesDir(), crop).mkdirs()); // a folder stands where the crop goes
        }
        Outcome front = new Outcome();
        ICReaderHelper.getInstance().startProcessFrontIC(host, front("900101-14-5677"), front);
        // The error is checked right after the call without waiting, so it must be reported before
        // the method returns.
        assertEquals("java.lang.Exception: Failed to capture front IC image", String.valueOf(front.error));

        Outcome back = new Outcome();
        ICReaderHelper.getInstance().processBackIC(host, back("900101-14-5677-02-01"), back);
        assertEquals("java.lang.Exception: Failed to capture back IC image", String.valueOf(back.error));

        Outcome passport = new Outcome();
        // The passport step reuses the front photo helper, since it only needs a page to crop.
        new PassportReaderHelper().processPassport(host, front("P<MYS"), passport);
        assertEquals("java.lang.Exception: Failed to crop MRZ of passport image", String.valueOf(passport.error));
    }
}
