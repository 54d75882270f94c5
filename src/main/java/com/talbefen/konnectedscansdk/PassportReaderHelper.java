/*
 * Turns a passport photo into fields. processPassport cuts two regions: a whole-page crop kept for
 * the result, and a strip holding the machine-readable zone (MRZ), which it sends through
 * OCRHelper.recognizeText. The returned text comes back into processOCR, which repairs and
 * reorders the MRZ lines, slices fixed-width fields out of them and publishes the map in the
 * static ocrResult. PassportDeductCallback later reads both imageFiles and ocrResult.
 */
package com.talbefen.konnectedscansdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Setter;
import lombok.SneakyThrows;

public final class PassportReaderHelper {

    /**
     * Key is file name, value is file
     */
    public final HashMap<String, File> imageFiles = new HashMap<>();

    @Setter
    public static HashMap<String, String> ocrResult = new HashMap<>();

    public static PassportReaderHelper INSTANCE;

    @SneakyThrows
    public static void processOCR(Activity activity, final String text) {
        HashMap<String, String> mrzLines = new HashMap<>();
        // OCR may render the filler '<' as « or く. Spaces are dropped because MRZ fields are
        // located by character position.
        String editedText = text.replaceAll("«", "<")
                .replaceAll("く", "<")
                .replaceAll("< ", "<")
                .replaceAll(" ", "");
        List<String> arr = new ArrayList<>(Arrays.asList(editedText.split("\n")));
        // With more than two lines, everything before the first line starting with P is dropped.
        // removeAll works by value, so a later line equal to a dropped one also goes.
        if(arr.size() > 2 && !arr.get(0).toUpperCase().startsWith("P")) {
            List<String> markedAsDeletion = new ArrayList<>();
            boolean passportLineFound = false;
            for(int i = 0; i < arr.size(); i++) {
                if(arr.get(i).toUpperCase().startsWith("P")){
                    passportLineFound = true;
                } else {
                    if(!passportLineFound) {
                        markedAsDeletion.add(arr.get(i));
                    }
                }
            }
            arr.removeAll(markedAsDeletion);
        }
        if(arr.size() >= 2 && (arr.get(0).toUpperCase().startsWith("P"))) {
            for(int i = 0; i < arr.size(); i++) {
                // Lines that start and end with '<' are appended to key i, and others are stored
                // one-based. For [P<…, <<<<, L], index 1 joins key "1" and index 2 goes to key
                // "2", replacing anything index 1 put there.
                if(arr.get(i).startsWith("<") && arr.get(i).endsWith("<")) {
                    mrzLines.put(Integer.toString(i), mrzLines.getOrDefault(Integer.toString(i), "") + arr.get(i));
                } else {
                    if(i == 2) {
                        mrzLines.put(Integer.toString(i), arr.get(i));
                    } else {
                        mrzLines.put(Integer.toString(i + 1), arr.get(i));
                    }
                }
            }
        }

        // Fewer than two keys means no usable MRZ. The exception passes through SneakyThrows, and
        // recognizeText's catch reports it as a failure.
        if(mrzLines.isEmpty() || mrzLines.size() < 2) {
            // invalid scan
            Log.e("PassportReaderHelper", "No proper accurate MRZ code found!");
            Toast.makeText(activity, "Make sure the document to be captured is fit enough to the frame", Toast.LENGTH_SHORT).show();
            throw new Exception("No proper accurate MRZ code found! Please try again");
        }

        HashMap<String, String> result = new HashMap<>();
        String line1 = mrzLines.get("1");
        String codeType = line1.substring(0, 2)
                .replaceAll("<", "")
                .replaceAll("«", "");
        String countryCode = line1.substring(2, 5).trim().toUpperCase();
        // After the two-character code and the three-letter country comes the name; fillers become
        // spaces and digits are turned back into letters.
        String name = line1.substring(5)
                .replaceAll("K ", "")
                .replaceAll("KK", "")
                .replaceAll("<", " ")
                .replaceAll("«", " ")
                .replaceAll("  ", " ")
                .trim()
                .toUpperCase();
        name = OCRHelper.processAlphabets(name);

        result.put("name", name);

        String line2 = mrzLines.get("2");
        String passportNo = line2.substring(0, 9)
                .replaceAll("<", "")
                .replaceAll("«", "");
        char checkDigit = line2.charAt(9);
        String nationality = line2.substring(10, 13).toUpperCase();
        String DOB = line2.substring(13, 19);
        checkDigit = line2.charAt(19); // just read and throw away
        String gender;
        switch (line2.charAt(20)) {
            case 'M':
                gender = "Male";
                break;
            case 'F':
                gender = "Female";
                break;
            default:
                gender = "Unknown";
        }
        String expireDate = line2.substring(21, 27);
        checkDigit = line2.charAt(27); // just read and throw away
        String identityNo = line2.substring(28, 42)
                .replaceAll("<", " ")
                .replaceAll("«", " ")
                .replaceAll("  ", " ")
                .trim();
        // A two-digit birth year goes into the 2000s unless that year is still to come; then it is
        // taken as 19xx.
        boolean notInFuture = (Calendar.getInstance().get(Calendar.YEAR)
                - Integer.parseInt("20" + DOB.substring(0, 2))) >= 0;
        String year = (notInFuture) ? "20" + DOB.substring(0, 2) : "19" + DOB.substring(0, 2);
        String month = DOB.substring(2, 4);
        String day = DOB.substring(4);
        String dob = year + "-" + month + "-" + day;
        // Expiry years are always placed in the 2000s.
        expireDate = "20" + expireDate.substring(0, 2) + "-" + expireDate.substring(2, 4) + "-" + expireDate.substring(4);

        Context context = activity.getApplicationContext();
        String jsonString = null;
        try {
            // The asset is read in one call, with available() as its size. On an IO error
            // jsonString stays null and the lookup below fails.
            InputStream is = context.getAssets().open("country.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonString = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        Map<String, String> country_list = new Gson().fromJson(jsonString, Map.class);

        result.put("passport_no", passportNo);
        // An unknown nationality code stores null as the country.
        result.put("country", country_list.get(nationality));
        result.put("gender", gender);
        result.put("dob", dob);
        result.put("expiry_date", expireDate);
        result.put("identity_no", identityNo);

        Log.d("PassportReaderHelper", result.toString());
        // The map is assigned only after every field parsed, so a failed scan never publishes a
        // partial result.
        ocrResult = result;
    }

    public static File cropMRZPart(Activity activity, File src) {
        Bitmap bitmap = BitmapFactory.decodeFile(src.getPath());
        Bitmap newImage = null;
        int x, y, newWidth, newHeight;
        // For a landscape 1800×1200 photo, x=100 and y=800 give a 1650×400 strip across the bottom
        // third. For a portrait 1200×1800 photo, x=923 and y=120 give a 277×1620 strip down the
        // right side.
        int oldHeight = bitmap.getHeight();
        int oldWidth = bitmap.getWidth();
        if (oldWidth > oldHeight) {
            x = oldWidth / 18;
            y = (int) (oldHeight / 1.5);
            newHeight = oldHeight - y;
            newWidth = oldWidth - (oldWidth / 12);
        } else {
            x = (int) (oldWidth / 1.30);
            y = oldHeight / 15;
            newWidth = oldWidth - x;
            newHeight = oldHeight - (oldHeight / 10);
        }
        newImage = Bitmap.createBitmap(bitmap, x, y, newWidth, newHeight, null, false);
        try {
            //Write file
            String filename = "cropped_mrz_passport.jpg";
            File newFile = new File(activity.getFilesDir() + File.separator + filename);

            OutputStream os = new BufferedOutputStream(new FileOutputStream(newFile));
            newImage.compress(Bitmap.CompressFormat.JPEG, 80, os);
            os.close();
            return newFile;
        }
        catch (Exception e) {
            Log.e("PassportReaderHelper", e.toString());
        }
        return null;
    }

    public static File cropWholePassport(Activity activity, File src) {
        Bitmap bitmap = BitmapFactory.decodeFile(src.getPath());
        Bitmap newImage = null;
        int x, y, newWidth, newHeight;
        int oldHeight = bitmap.getHeight();
        int oldWidth = bitmap.getWidth();
        Matrix rotatedMatrix = new Matrix();
        // Landscape 1800×1200 takes a region 600 wide and 800 tall from (600, 240), then rotates
        // it 90 degrees. Portrait 1200×1800 takes 720×514 from (240, 642), unrotated.
        if (oldWidth > oldHeight) {
            x = oldWidth / 3;
            y = oldHeight / 5;
            newHeight = oldHeight - (oldHeight / 3);
            newWidth = oldWidth / 3;
            rotatedMatrix.postRotate(90);
        } else {
            x = oldWidth / 5;
            y = (int) (oldHeight / 2.8);
            newHeight = (int) (oldHeight / 3.5);
            newWidth = oldWidth - (int) (oldWidth / 2.5);
        }
        newImage = Bitmap.createBitmap(bitmap, x, y, newWidth, newHeight, rotatedMatrix, false);
        try {
            //Write file
            String filename = "cropped_whole_passport.jpg";
            File newFile = new File(activity.getFilesDir() + File.separator + filename);

            OutputStream os = new BufferedOutputStream(new FileOutputStream(newFile));
            newImage.compress(Bitmap.CompressFormat.JPEG, 80, os);
            os.close();
            return newFile;
        }
        catch (Exception e) {
            Log.e("PassportReaderHelper", e.toString());
        }
        // processPassport stores a null result as-is, and PassportDeductCallback later fails on
        // it.
        return null;
    }

    /**
     * Keeps the whole passport crop for the result, reads the MRZ strip and hands the outcome to
     * PassportDeductCallback.
     */
    public void processPassport(Activity activity, File photoFile, ActionListenerCallback callback) {
        imageFiles.put("wholePassportImageFile", cropWholePassport(activity, photoFile));
        File mrzImageFile = cropMRZPart(activity, photoFile);
        // Only the MRZ crop is checked for null here.
        if (mrzImageFile == null) {
            callback.onActionFailure(new Exception("Failed to crop MRZ of passport image"));
            return;
        }
        Bitmap mrzImage = BitmapFactory.decodeFile(mrzImageFile.getPath());
        OCRHelper.getInstance().recognizeText(mrzImage, 1, new PassportDeductCallback(this, callback));
    }
}
