package com.talbefen.konnectedscansdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the OCR state for one IC capture in public static fields, so values and flags carry over
 * between calls until something outside this class resets them.
 */
public final class ICReaderHelper
{
    public static ICReaderHelper INSTANCE = null;
    /**
     * Keys written here are icNo, dob, gender, name, address and icNoTheOnBack.
     */
    public static HashMap ocrResult = new HashMap(); // OCR field name -> recognised value
    public static boolean isFrontICCaptured = false;
    public static boolean icFound = false;
    public static boolean nameFound = false;
    public static boolean addressFound = false;
    public final Pattern icFrontRegex = Pattern.compile("\\d{6}-\\d{2}-\\d{4}"); // pattern for IC front -> 123456-12-1234
    public final Pattern icBackRegex = Pattern.compile("\\d{6}-\\d{2}-\\d{4}-\\d{2}-\\d{2}"); // pattern for IC back -> 123456-12-1234-12-12
    public final Pattern zipCodeRegex = Pattern.compile("[\\d]{5}");
    public final Pattern cityAndStateRegex = Pattern.compile("^[a-zA-Z\\s]+$"); // no special characters and no dash and no numbers
    public final Pattern noSpecialCharactersAndNumbersRegex = Pattern.compile("^[a-zA-Z\\/\\s]+$"); // only letters, slashes and whitespace
    public final Pattern addressRegex = Pattern.compile("n?o?\\.?\\s?\\.?\\s?\\d?\\d", Pattern.CASE_INSENSITIVE); // optional word no. and space, followed by a number which has at least 1 digit
    public final HashMap imageFiles = new HashMap();

    /**
     * Creates the shared instance lazily on first call; the static methods below use it only to
     * reach the regex fields.
     */
    public static ICReaderHelper getInstance()
    {
        // if the instance is null, create a new instance
        if (INSTANCE == null) INSTANCE = new ICReaderHelper();
        return INSTANCE;
    }

    // Splits the OCR'd address into street, zipCode, city and state
    public static HashMap extractDetailsFromAddress(Activity activity, String address)
    {
        // A null or one-line address shows a toast on the main looper, because a Toast must be
        // shown from the UI thread, and returns null so the caller can treat it as a failed capture.
        if (address == null || address.split("\n").length < 2)
        {
            Log.e("ICReaderHelper", "Address is null or has one line");
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(activity, "Failed to capture address properly. Please try again.", Toast.LENGTH_SHORT).show();
            });
            return null;
        }

        // Split the address into lines
        String[] lines = address.split("\n");

        // Get the street, city, zipCode, and state
        String[] streetLines = new String[lines.length - 2];
        // Needs at least two lines: the last is the state, the one before it is "zip city", and
        // every earlier line is street. For example, "A\nB\n12345 SOME CITY\nSTATE" gives street
        // "A B", zip "12345", city "SOME CITY" and state "STATE".
        System.arraycopy(lines, 0, streetLines, 0, lines.length - 2);
        String zipCodeAndCity = lines[lines.length - 2];

        // The zip is the first space-separated token; the remaining tokens, rejoined with single
        // spaces, form the city.
        String[] zipCodeAndCityArray = zipCodeAndCity.split(" ");
        String zipCode = OCRHelper.processNumbers(zipCodeAndCityArray[0]);

        String city = OCRHelper.processAlphabets(String.join(" ", Arrays.asList(zipCodeAndCityArray).subList(1, zipCodeAndCityArray.length)));

        String state = OCRHelper.processAlphabets(lines[lines.length - 1]);

        HashMap detailsFromAddress = new HashMap();

        // Street lines are joined with spaces, not newlines.
        detailsFromAddress.put("street", String.join(" ", streetLines));

        // check if zipcode match regex and make it mandatory
        Matcher zipCodeMatcher = getInstance().zipCodeRegex.matcher(zipCode);

        // find() is unanchored, so any five digits inside the token pass and only those five are
        // stored; "123456" gives "12345".
        if (!zipCodeMatcher.find()) {
            Log.e("ICReaderHelper", "Failed to get zipCode properly");
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(activity, "Failed to capture zip code. Please try again.", Toast.LENGTH_SHORT).show();
            });
            return null;
        } else {
            detailsFromAddress.put("zipCode", zipCodeMatcher.group(0));
        }

        // check if cityName match regex and make it mandatory. Regex only match alphabets and spaces and no special characters and no dash and no numbers
        Matcher cityNameMatcher = getInstance().cityAndStateRegex.matcher(city);

        // This regex is anchored with ^ and $, so the whole city must be letters and whitespace;
        // an empty city fails because + needs at least one character. Zip, city and state are
        // checked in that order, and the first failure returns null with only its own toast.
        if (!cityNameMatcher.find()) {
            Log.e("ICReaderHelper", "Failed to get city properly");
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(activity, "Failed to capture city. Please try again.", Toast.LENGTH_SHORT).show();
            });
            return null;
        } else {
            detailsFromAddress.put("city", city);
        }

        // check if stateName match regex and make it mandatory. Regex only match alphabets and spaces and no special characters and no dash and no numbers
        Matcher stateNameMatcher = getInstance().cityAndStateRegex.matcher(state);

        if (!stateNameMatcher.find()) {
            Log.e("ICReaderHelper", "Failed to get state properly");
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(activity, "Failed to capture state. Please try again.", Toast.LENGTH_SHORT).show();
            });
            return null;
        } else {
            detailsFromAddress.put("state", state);
        }

        return detailsFromAddress;
    }

    /**
     * Called once per recognised text block. On the front, the blocks are consumed in order: first
     * the IC number, then the name, then the first address line, then every later block as another
     * address line. The static flags record how far this has got, so the order of calls matters.
     */
    public static void processOCR(String ocrText, boolean isFrontIC)
    {
        if (isFrontIC) { // front IC processing
            if (!icFound) {
                Matcher matcher = getInstance().icFrontRegex.matcher(ocrText);
                if (matcher.find())
                {
                    icFound = true;
                    String tempIcNo = matcher.group(0);

                    // add to the map and then run processNumbers to fix the misinterpreted characters
                    ocrResult.put("icNo", tempIcNo);
                    // Digit correction runs on the matched substring, and the corrected value
                    // replaces the raw match.
                    ocrResult.put("icNo", OCRHelper.processNumbers((String) ocrResult.getOrDefault("icNo", "")));
                    String icNo = (String) ocrResult.get("icNo");

                    // get dob from the IC No and gender from the last digit of the IC No
                    String dob = icNo.split("-")[0]; // 1st part -> YYMMDD
                    try
                    {
                        String oldCenturyPrefix = "19";
                        String newCenturyPrefix = "20";
                        String newCenturyPrefixToCheck = "20";

                        // check if the year 20YY lies at least 12 years back
                        boolean isAboveTwelveYearsOld = (Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(newCenturyPrefixToCheck + dob.substring(0, 2))) >= 12;

                        // consider the dob as 20xx if 20xx lies at least 12 years back, else consider it as 19xx
                        dob = (isAboveTwelveYearsOld ? newCenturyPrefix : oldCenturyPrefix) + dob.substring(0, 2) + "-" + dob.substring(2, 4) + "-" + dob.substring(4); // YYYY-MM-DD
                        ocrResult.put("dob", dob);
                    }
                    catch (Exception exception)
                    {
                        Log.e("ICReaderHelper", "Failed to get DOB from IC");
                    }

                    // find gender, if the last digit of the IC No is even then the gender is female, else it is male
                    try
                    {
                        // The last digit decides gender: even gives Female and odd gives Male. If
                        // it cannot be parsed, gender is stored as "Unknown".
                        ocrResult.put("gender",
                                Integer.parseInt(icNo.substring(icNo.length() - 1)) % 2 == 0 ? "Female" : "Male"
                        );
                    }
                    catch (Exception exception)
                    {
                        Log.e("ICReaderHelper", "Failed to get gender from IC");
                        ocrResult.put("gender", "Unknown");
                    }
                }
            } else {
                if (!nameFound) {
                    // The regex is anchored, so the first block made only of letters, slashes and
                    // whitespace after the IC number is taken as the name.
                    Matcher matcher = getInstance().noSpecialCharactersAndNumbersRegex.matcher(ocrText);
                    if (matcher.find())
                    {
                        nameFound = true;

                        // run processAlphabets to fix the misinterpreted characters and add to the map
                        ocrResult.put("name", OCRHelper.processAlphabets(ocrText));
                    }
                } else {
                    if (!addressFound) {
                        // Everything before the digit is optional and find() is unanchored, so any
                        // block containing a digit starts the address.
                        Matcher matcher = getInstance().addressRegex.matcher(ocrText);
                        if (matcher.find())
                        {
                            addressFound = true;

                            // add to the map
                            ocrResult.put("address", (ocrResult.getOrDefault("address", "") + ocrText));
                        }
                    } else {
                        ocrResult.put("address", (ocrResult.getOrDefault("address", "") + "\n" + ocrText));
                    }
                }
            }
        } else { // back IC processing
            Matcher matcher = getInstance().icBackRegex.matcher(ocrText);
            if (matcher.find())
            {
                String tempIcNo = matcher.group(0);
                // Keeps the first 14 characters, so "123456-12-1234-12-12" becomes
                // "123456-12-1234", the same shape as the front IC number.
                tempIcNo = tempIcNo.substring(0, 14);

                // add to the map
                ocrResult.put("icNoTheOnBack", tempIcNo);
            }
        }
    }

    public static File cropWholeIC(Activity activity, File imageToBeCropped, boolean isFrontIC)
    {
        Bitmap bitmap = BitmapFactory.decodeFile(imageToBeCropped.getPath());
        int cropWidth = 0;
        int cropHeight = 0;
        int cropX = 0;
        int cropY = 0;

        cropHeight = bitmap.getHeight();
        cropWidth = bitmap.getWidth();

        // Rotation to correct the orientation of the extracted region
        Matrix matrix = new Matrix();

        // Landscape source: for 4000x3000, x=1333, y=666, width=1428 and height=1800, which fits
        // inside the bitmap. The 90° rotation makes the output 1800x1428.
        if (cropWidth > cropHeight) {
            cropX = cropWidth / (isFrontIC ? 3 : 3); // where u want to start
            cropY = (int) (cropHeight / (isFrontIC ? 4.5 : 4.5)); // where u want to start
            cropWidth = (int) (cropWidth / (isFrontIC ? 2.8 : 2.8)); // how much width u want to crop
            cropHeight = cropHeight - (int) (cropHeight / (isFrontIC ? 2.5 : 2.5)); // how much height u want to crop
            matrix.postRotate(90);
        } else {
            // Portrait source, not rotated: for 3000x4000, x=600, y=1428, height=1230 and
            // width=1800.
            cropX = cropWidth / (isFrontIC ? 5 : 5); // where u want to start
            cropY = (int) (cropHeight / (isFrontIC ? 2.8 : 2.8)); // where u want to start

            cropHeight = (int) (cropHeight / (isFrontIC ? 3.25 : 3.25)); // how much height u want to crop
            cropWidth = cropWidth - (int) (cropWidth / (isFrontIC ? 2.5 : 2.5)); // how much width u want to crop
        }

        // Create a new bitmap containing only the extracted region
        Bitmap extractedBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight, matrix, false);

        // save the cropped image to the files directory
        try {
            // The file name is fixed per side, so every capture overwrites the previous crop.
            // Front is saved at JPEG quality 80 and back at 60.
            File croppedImageFile = new File(activity.getFilesDir() + File.separator + (isFrontIC ? "cropped_front_whole_ic" : "cropped_back_whole_ic") + ".jpg");
            OutputStream fos = new BufferedOutputStream(new FileOutputStream(croppedImageFile));
            extractedBitmap.compress(Bitmap.CompressFormat.JPEG, isFrontIC ? 80 : 60, fos);
            fos.close();
            return croppedImageFile;
        } catch (Exception e) {
            Log.e("ICReaderHelper", e.toString());
            return null;
        }
    }

    public static File cropLeftSideIC(Activity activity, File imageToBeCropped)
    {
        Bitmap bitmap = BitmapFactory.decodeFile(imageToBeCropped.getPath());
        int cropHeight = bitmap.getHeight();
        int cropWidth = bitmap.getWidth();
        int cropX = 0;
        int cropY = 0;

        // Landscape keeps the left half at full height; 1800x1428 gives 900x1428.
        if (cropWidth > cropHeight) {
            cropWidth = cropWidth / 2;
            cropHeight = cropHeight / 1;
        } else {
            // portrait: the crop takes the bitmap height as width and half the bitmap width as height
            int portraitWidth = cropHeight;
            cropHeight = cropWidth / 2;
            cropWidth = portraitWidth;
        }

        // Create a new bitmap containing only the extracted region
        Bitmap extractedBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight, null, false);

        // save the cropped image to the files directory
        try {
            // write the cropped image as JPEG through a buffered stream
            File croppedImageFile = new File(activity.getFilesDir() + File.separator + "cropped_left_side_ic.jpg");
            OutputStream fos = new BufferedOutputStream(new FileOutputStream(croppedImageFile));
            extractedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            return croppedImageFile;
        } catch (Exception e) {
            Log.e("ICReaderHelper", e.toString());
            return null;
        }
    }

    public static File cropRightSideIC(Activity activity, File imageToBeCropped)
    {
        Bitmap bitmap = BitmapFactory.decodeFile(imageToBeCropped.getPath());
        int cropHeight = bitmap.getHeight();
        int cropWidth = bitmap.getWidth();
        int cropX = 0;
        int cropY = 0;

        if (cropWidth > cropHeight) {
            // Landscape keeps the right third: for width 1800, x=1200 and width=600.
            cropX = (int) (cropWidth / 1.5); // right
            cropWidth = cropWidth - cropX;
        } else {
            // portrait: start below two thirds of the bitmap width, using the bitmap height as width
            cropY = (int) (cropWidth / 1.5); // right
            int portraitHeight = cropWidth - cropY;
            cropWidth = cropHeight;
            cropHeight = portraitHeight;
        }

        // Create a new bitmap containing only the extracted region
        Bitmap extractedBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight, null, false);

        // save the cropped image to the files directory
        try {
            // write the cropped image as JPEG through a buffered stream
            File croppedImageFile = new File(activity.getFilesDir() + File.separator + "cropped_right_side_ic.jpg");
            OutputStream fos = new BufferedOutputStream(new FileOutputStream(croppedImageFile));
            extractedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            return croppedImageFile;
        } catch (Exception e) {
            Log.e("ICReaderHelper", e.toString());
            return null;
        }
    }

    public final void startProcessFrontIC(Activity activity, File wholeIcImage, ActionListenerCallback callback) {
        try {
            // Order matters: both side crops are cut from the saved whole-front file, so that file
            // must exist first.
            File wholeICFrontImageFile = cropWholeIC(activity, wholeIcImage, true); // front
            if (wholeICFrontImageFile == null) {
                throw new Exception("Failed to capture front IC image");
            }
            // ICBackCaptureCallback later reads "wholeICFrontImageFile" from this map.
            imageFiles.put("wholeICFrontImageFile", wholeICFrontImageFile);

            File leftSideICImageFile = cropLeftSideIC(activity, wholeICFrontImageFile); // front
            if (leftSideICImageFile == null) {
                throw new Exception("Failed to crop left side of IC image");
            }
            imageFiles.put("leftSideICImageFile", leftSideICImageFile);

            File rightSideICImageFile = cropRightSideIC(activity, wholeICFrontImageFile); // front
            if (rightSideICImageFile == null) {
                throw new Exception("Failed to crop right side of IC image");
            }
            imageFiles.put("rightSideICImageFile", rightSideICImageFile);
        }
        catch (Exception e) {
            Log.e("ICReaderHelper", e.toString());
            callback.onActionFailure(e);
            return;
        }

        // Only the left-side crop is sent to OCR.
        Bitmap ocrImage = BitmapFactory.decodeFile(((File) imageFiles.get("leftSideICImageFile")).getPath());
        OCRHelper.getInstance().recognizeText(ocrImage, 0, new ActionListenerCallback() {
            @Override
            public void onActionSuccess(Object ocrText)
            {
                // Flags are set before forwarding, so the caller already sees the front as valid.
                isFrontICCaptured = true;
                KonnectedScanSDK.ekycResult.setIdFrontIsValid(true);

                callback.onActionSuccess(ocrText);
            }

            @Override
            public void onActionFailure(Exception error)
            {
                Log.e("ICReaderHelper", "Failed to capture front IC");
                callback.onActionFailure(error);

                // On failure the flags are reset only after the caller's callback has returned.
                isFrontICCaptured = false;

                KonnectedScanSDK.ekycResult.setIdFrontIsValid(false);
            }

            @Override
            public void onActionCanceled() {}
        });
    }

    /**
     * Reads the IC number on the whole back crop; ICBackCaptureCallback builds the result from it.
     */
    public final void processBackIC(Activity activity, File wholeIcImage, ActionListenerCallback callback) {
        File wholeICBackImageFile = cropWholeIC(activity, wholeIcImage, false); // back
        if (wholeICBackImageFile == null) {
            callback.onActionFailure(new Exception("Failed to capture back IC image"));
            return;
        }
        Bitmap ocrImage = BitmapFactory.decodeFile(wholeICBackImageFile.getPath());
        OCRHelper.getInstance().recognizeText(ocrImage, 0, new ICBackCaptureCallback(this, callback, activity));
    }
}
