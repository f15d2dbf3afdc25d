/*
 * Lets the user pick a photo, keeps it as a JPEG file, stamps a title, cooking details and a
 * website line onto it, and hands the result to MainActivity for sharing. Both loadImage overloads
 * decode an image into workingBitmap, write it back to disk and call editImage. The record and
 * text buttons first re-decode the saved file, then change the title and content strings, and call
 * editImage again. editImage paints onto workingBitmap, makes mutableBitmap point at that same
 * object and shows it. context must be set by onAttach before onCreateView runs, and a four-step
 * tutorial sequence is requested each time the view is built.
 */
package com.brabetia.maverick;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.brabetia.maverick.objects.Record;
import com.brabetia.maverick.ultils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Fields persist across view rebuilds while the fragment instance lives, so onCreateView can
 * restore button visibility from a bitmap that is already loaded.
 */
public class ShareFragment extends Fragment {
    private final String TAG = "ShareImage";
    private ImageView cookImageButton;
    private ImageButton textButton;
    private ImageButton recordButton;
    private ImageButton addTextButton;
    private ImageButton deleteButton;
    private ImageView imageHintIcon;
    private TextView imageHintText;
    /**
     * The last image file loaded or written. The record and text buttons re-decode it to get
     * unmarked pixels before drawing again, and both do nothing while it is null.
     */
    private File photoFile = null;
    /**
     * Forms the default file name IMG_myImage.jpg in the app's external Pictures directory, which
     * is used when saving a streamed image and when deleting.
     */
    final String imageName = "myImage";
    /**
     * The decoded, mutable image. editImage draws text and icons directly onto this object.
     */
    private Bitmap workingBitmap;
    /**
     * Set by editImage to the same object as workingBitmap. It is the bitmap displayed and passed
     * to shareImage, and it becomes null after delete.
     */
    private Bitmap mutableBitmap;
    /**
     * The title typed by the user. An empty string means none, and the record title is used
     * instead.
     */
    private String userTitile = "";
    private String recordTitle = "";
    private String foodTitle = "";
    /**
     * foodContent1 to foodContent3 hold the temperature, cook time and start date. An empty string
     * suppresses that row and its icon in editImage.
     */
    private String foodContent1 = "";
    private String foodContent2 = "";
    private String foodContent3 = "";
    /**
     * Taken from MainActivity. Dialog item i maps to records.get(i - 1) because slot 0 is the
     * optional entry.
     */
    private ArrayList<Record> records;
    /**
     * Assigned in onAttach, which the fragment lifecycle runs before onCreateView. The view setup
     * and all dialogs rely on it.
     */
    Context context;
    /**
     * Keys the tutorial sequence. Passing the same id to PrefsManager.resetShowcase lets the
     * sequence run again.
     */
    private final String SHOWCASE_ID = "ECPin_Share";

    public ShareFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_share, container, false);

        // Built once per view and captured by the record button listener, so records added later
        // appear only after the view is rebuilt.
        final String[] recordNames;
        FragmentActivity activity = getActivity();
        // Only a MainActivity host supplies records. Any other host gets an empty list, and the
        // record button then does nothing.
        if (activity instanceof MainActivity) {
            records = ((MainActivity) activity).records;
            //create list of record for alert
            if (records != null) {
                // One extra slot for the optional entry. With 2 records the array has length 3,
                // and each record label is its "MMM dd" start date in brackets followed by its
                // title.
                recordNames = new String[records.size() + 1];
                recordNames[0] = context.getString(R.string.optional);
                for (int i = 1; i < records.size() + 1; i++) {
                    Record r = records.get(i - 1);
                    recordNames[i] = "[" + new SimpleDateFormat("MMM dd").format(r.startDate) + "] " + r.getTitle(context);
                }
            } else {
                recordNames = new String[0];
            }
        } else {
            recordNames = new String[0];
        }

        cookImageButton = view.findViewById(R.id.photoImage);
        textButton = view.findViewById(R.id.textShareButton);
        recordButton = view.findViewById(R.id.recordShareButton);
        addTextButton = view.findViewById(R.id.addTextButton);
        deleteButton = view.findViewById(R.id.deleteShareButton);
        imageHintIcon = view.findViewById(R.id.imageHintIcon);
        imageHintText = view.findViewById(R.id.imageHintText);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is empty only without MainActivity or when records is null. An empty
                // record list still gives length 1, so the dialog offers just the optional entry.
                if (recordNames.length == 0) { //record not found, just return
                    return;
                }
                if (photoFile == null) return; //image not found, just return

                // The file is decoded again because editImage has already painted onto
                // workingBitmap. If the file is gone, the previous bitmap with its old text is
                // drawn over.
                if (photoFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    workingBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
                }
                //create dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
                builder.setTitle(context.getString(R.string.share_record));
                // which == 0 is the optional entry, and any higher index selects a record.
                builder.setItems(recordNames, (DialogInterface dialog1, int which) -> {
                    if (which > 0) {
                        Record r = records.get(which - 1);
                        // Unit 1 means Fahrenheit, so getTarget receives true.
                        String tempUnit = MainActivity.temperatureUnit == 1 ? "°F" : "°C";
                        int targetTemp = r.getTarget(MainActivity.temperatureUnit == 1);
                        foodContent1 = targetTemp + tempUnit + "\n";
                        // Cook seconds become a GMT clock time so the duration reads as HH:mm:ss,
                        // for example 3725 gives 01:02:05. Durations of 24 hours or more wrap:
                        // 90000 gives 01:00:00.
                        Date date = new Date(r.cookedSec * 1000L);
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        foodContent2 = sdf.format(date);
                        foodContent3 = new SimpleDateFormat("dd/MM/yy").format(r.startDate);
                        recordTitle = r.getTitle(context);
                        // A typed title wins. The record title fills in only when no title was
                        // typed.
                        if (userTitile.equals("")) {
                            foodTitle = recordTitle;
                        }
                        editImage();
                    } else {
                        // The optional entry clears every record row, leaving only the user title,
                        // which may be empty.
                        foodTitle = userTitile;
                        recordTitle = "";
                        foodContent1 = "";
                        foodContent2 = "";
                        foodContent3 = "";
                        editImage();
                    }
                });
                builder.show();

            }
        });

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the record button, this needs a known file and re-decodes it so earlier
                // text is not drawn twice.
                if (photoFile == null) return; //image not found, just return
                if (photoFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    workingBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
                }

                //create dialog
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.dialog_input);

                final EditText editText = dialog.findViewById(R.id.inputEditText);
                final TextView dialogTitle = dialog.findViewById(R.id.inputDialogTitle);
                final Button doneButton = dialog.findViewById(R.id.inputDoneButton);
                final Button cancelButton = dialog.findViewById(R.id.inputCancelButton);
                final Button clearButton = dialog.findViewById(R.id.inputClearButton);

                dialogTitle.setText(R.string.share_hint);
                // The field is pre-filled only with an existing title; otherwise the layout's hint
                // stays visible.
                if (!userTitile.equals("")) { //first time not show
                    editText.setText(userTitile);
                }
                editText.setSelectAllOnFocus(true);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setSingleLine();

                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String userTitle = editText.getText().toString();
                        // Empty input is ignored and the dialog stays open. Clear is the way to
                        // remove a title.
                        if (!userTitle.equals("")) {
                            userTitile = userTitle;
                            foodTitle = userTitle;
                            editImage();
                            dialog.dismiss();
                        }
                    }
                });
                clearButton.setVisibility(View.VISIBLE);
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Falls back to the record title, which is empty if no record was chosen
                        // or the optional entry was picked.
                        editText.setHint("");
                        foodTitle = recordTitle;
                        userTitile = "";
                        editImage();
                        dialog.dismiss();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Shows the soft keyboard as soon as the dialog opens.
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    window.setBackgroundDrawableResource(R.drawable.dialog_input_bg2);
                }

                // If the window cannot be added to the screen, the dialog is skipped without an
                // error.
                try {
                    dialog.show();
                } catch (WindowManager.BadTokenException ignore) {
                }
            }
        });

        // Let the user choose where the photo comes from.
        cookImageButton.setOnClickListener(v -> {

            // Casts context to MainActivity, so this chooser needs that host. Item 0 captures with
            // the camera and any other item opens the gallery.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
            builder.setTitle(getString(R.string.add_image_from));

            String[] types = {getString(R.string.camera), getString(R.string.gallery)};
            builder.setItems(types, (dialog, which) -> {
                // the user clicked on types[which]
                if (which == 0) {
                    ((MainActivity) context).captureImage();
                } else {
                    ((MainActivity) context).pickImage();
                }
            });
            builder.show();
        });

        // Shares mutableBitmap, which is null before any image is edited or after delete.
        addTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) context).shareImage(mutableBitmap);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
                builder.setTitle(getString(R.string.confirm_delete_share_title));

                // Confirming returns the screen to its empty state: bitmaps cleared, preview
                // blanked, action buttons hidden and the hint shown.
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        workingBitmap = null;
                        mutableBitmap = null;
                        cookImageButton.setImageDrawable(null);
                        textButton.setVisibility(View.INVISIBLE);
                        recordButton.setVisibility(View.INVISIBLE);
                        addTextButton.setVisibility(View.INVISIBLE);
                        deleteButton.setVisibility(View.INVISIBLE);
                        imageHintText.setVisibility(View.VISIBLE);
                        imageHintIcon.setVisibility(View.VISIBLE);
                        //delete file
                        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        if (directory != null) {
                            // Removes only the default file that loadImage(InputStream) writes. A
                            // file passed to loadImage(String) at another path stays on disk.
                            File file = new File(directory.getPath() + File.separator + "IMG_" + imageName + ".jpg");
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                });

                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        // Restores visibility for a rebuilt view, because workingBitmap may still hold an image
        // from before.
        if (workingBitmap == null) {
            textButton.setVisibility(View.INVISIBLE);
            recordButton.setVisibility(View.INVISIBLE);
            addTextButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
            imageHintText.setVisibility(View.VISIBLE);
            imageHintIcon.setVisibility(View.VISIBLE);
        } else {
            textButton.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);
            addTextButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            imageHintText.setVisibility(View.INVISIBLE);
            imageHintIcon.setVisibility(View.INVISIBLE);
        }
        // Redraws the preview when an image exists. With no image, editImage only hides three
        // buttons.
        editImage();
        showCase();

        return view;
    }

    /**
     * Draws, from the bottom up, the website line, up to three icon rows (date, time,
     * temperature), and a wrapped title. All sizes scale to the bitmap, so the layout looks the
     * same at any resolution.
     */
    private void editImage() {
        //some editing with a bitmap

        if (workingBitmap != null) {
            textButton.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);
            addTextButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            imageHintText.setVisibility(View.INVISIBLE);
            imageHintIcon.setVisibility(View.INVISIBLE);
            // Same object, not a copy, so drawing changes workingBitmap too.
            mutableBitmap = workingBitmap;

            Canvas canvas = new Canvas(mutableBitmap);
            canvas.drawBitmap(mutableBitmap, 0, 0, null);
            //side padding to keep text in image
            //side padding 5%
            float sidePadding = 0.05f * mutableBitmap.getWidth();
            //bottom padding 3%
            float bottomPadding = 0.03f * mutableBitmap.getWidth();

            Paint mTextPaint = new Paint();
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setStyle(Paint.Style.FILL);
            // Both paddings derive from width. For a 1000 wide by 800 high image, x is 50,
            // bottomPadding is 30 and the first baseline y is 770.
            float x = sidePadding;
            float y = mutableBitmap.getHeight() - bottomPadding;

            mTextPaint.setTextSize(mutableBitmap.getHeight() * 0.05f);
            mTextPaint.measureText("yY");

            float titleWidth = mTextPaint.measureText(foodTitle);
            mTextPaint.setTextSize(mutableBitmap.getHeight() * 0.045f);
            // The measured width of "yY" at content size serves as the vertical step per row and
            // as the icon size.
            float contentHeight = mTextPaint.measureText("yY");

            mTextPaint.setTextSize(mutableBitmap.getHeight() * 0.02f);
            float aboutTextHeight = mTextPaint.measureText("yY");
            // Only logs how many lines the title would need. StaticLayout does the actual
            // wrapping.
            if (titleWidth > mutableBitmap.getWidth()) {
                Log.i("Line", String.valueOf((int) Math.ceil(titleWidth / mutableBitmap.getWidth())));
            }

            //write about web
            mTextPaint.setTextSize(mutableBitmap.getHeight() * 0.02f);
            mTextPaint.setShadowLayer(5.0f, 0f, 0f, Color.BLACK);
            // drawText uses y as the baseline, so the website line sits just above the bottom
            // padding.
            canvas.drawText(getString(R.string.about_web), x, y, mTextPaint);
            y -= aboutTextHeight;
            //write meta data
            mTextPaint.setTextSize(mutableBitmap.getHeight() * 0.045f);
            Paint textPaint2 = new Paint();
            textPaint2.setColor(Color.BLACK);
            textPaint2.setStyle(Paint.Style.FILL);
            textPaint2.setShadowLayer(5.0f, 0f, 0f, Color.BLACK);

            //prepare icons
            int iconWidth = Math.round(0.9f * contentHeight);
            int iconOffset = Math.round((contentHeight - iconWidth));

            // Rows stack upward in the order date, time, temperature. Each present row lifts y by
            // contentHeight, and an absent row takes no space.
            if (!foodContent3.equals("")) {
                Bitmap scaledBitmap3 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.cal_share), iconWidth, iconWidth, false);
                // Text starts after an icon column one row step wide plus half the bottom padding.
                canvas.drawText(foodContent3, x + contentHeight + bottomPadding / 2, y, mTextPaint);
                canvas.drawBitmap(scaledBitmap3, x, y - iconWidth + iconOffset, null);
                y -= contentHeight;
            }
            if (!foodContent2.equals("")) {
                Bitmap scaledBitmap2 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.stop_share), iconWidth, iconWidth, false);
                canvas.drawText(foodContent2, x + contentHeight + bottomPadding / 2, y, mTextPaint);
                canvas.drawBitmap(scaledBitmap2, x, y - iconWidth + iconOffset, null);
                y -= contentHeight;
            }
            if (!foodContent1.equals("")) {
                Bitmap scaledBitmap1 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.probe_share_icon), iconWidth, iconWidth, false);
                canvas.drawText(foodContent1, x + contentHeight + bottomPadding / 2, y, mTextPaint);
                canvas.drawBitmap(scaledBitmap1, x, y - iconWidth + iconOffset, null);
                y -= contentHeight;
            }

            TextPaint paint = new TextPaint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(mutableBitmap.getHeight() * 0.055f);
            paint.setShadowLayer(5.0f, 0f, 0f, Color.BLACK);

            // Wrap width is the image width minus both side paddings: 1000 gives 900.
            StaticLayout mTextLayout = new StaticLayout(foodTitle, paint, mutableBitmap.getWidth() - Math.round(x * 2), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
            // calculate x and y position where your text will be placed

            canvas.save();
            // Places the layout's bottom half a bottom padding above the last row's baseline, so
            // multi-line titles grow upward.
            canvas.translate(x, y - mTextLayout.getHeight() - bottomPadding / 2);
            mTextLayout.draw(canvas);
            // Undoes the translate so later drawing on this canvas uses bitmap coordinates again.
            canvas.restore();

            // Glide loads the finished bitmap into the preview view.
            Glide.with(this).load(mutableBitmap).into(cookImageButton);
        } else {
            // The delete button is left as it is. Callers that clear the image hide it themselves.
            recordButton.setVisibility(View.INVISIBLE);
            textButton.setVisibility(View.INVISIBLE);
            addTextButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    void loadImage(String path) {
        Log.i("InputStream", "call");
        try {
            // photoFile is set before the existence check, so even a missing path becomes the file
            // the record and text buttons look for.
            photoFile = new File(path);
            Log.i("Jordan", photoFile.getAbsolutePath());
            if (photoFile.exists()) {
                // The old bitmap is released only when a new one replaces it; a missing file keeps it.
                if (workingBitmap != null) {
                    workingBitmap.recycle();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;
                options.inJustDecodeBounds = true;
                options.inMutable = true;

                workingBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                try {
                    ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
                    // A file without an orientation tag is treated as normal.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

                    Log.d("EXIF", "Exif: " + orientation);
                    Matrix matrix = new Matrix();
                    // EXIF values 6, 3 and 8 rotate by 90, 180 and 270 degrees. Any other value,
                    // including mirrored ones, keeps the identity matrix.
                    if (orientation == 6) {
                        matrix.postRotate(90);
                    } else if (orientation == 3) {
                        matrix.postRotate(180);
                    } else if (orientation == 8) {
                        matrix.postRotate(270);
                    }

                    //rotate image
                    workingBitmap = Bitmap.createBitmap(workingBitmap, 0, 0, workingBitmap.getWidth(), workingBitmap.getHeight(),
                            matrix, true).copy(Bitmap.Config.ARGB_8888, true);
                    if (workingBitmap != null) {
                        // Overwrites the source file with the upright pixels, so later re-decodes
                        // by the record and text buttons, which skip EXIF handling, get the image
                        // the right way up.
                        FileOutputStream out = new FileOutputStream(path);
                        workingBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    }
                } catch (Exception e) {
                    Log.e("Err", e.toString());
                    // editImage draws into the bitmap, so an unrotated one is still made mutable.
                    if (workingBitmap != null && !workingBitmap.isMutable()) {
                        workingBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                }

                // Runs even when the EXIF step failed, drawing on whatever bitmap was decoded.
                editImage();
            } else {
                Log.i(TAG, "file not exist");
            }
        } catch (Exception e) {
            // Any failure is only logged. The caller gets no error and the preview stays
            // unchanged.
            Log.i("Bitmap", String.valueOf(e));
        }
    }

    /**
     * Loads an image from a stream, such as a gallery pick, with no EXIF rotation. It saves the
     * image to disk so the edit buttons can re-decode it later.
     */
    void loadImage(InputStream input) {
        Log.i("InputStream", "call");
        try {
            if (input != null) {
                if (workingBitmap != null) {
                    workingBitmap.recycle();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;
                options.inJustDecodeBounds = true;
                options.inMutable = true;

                workingBitmap = BitmapFactory.decodeStream(new BufferedInputStream(input));
                // The copy gives a mutable ARGB_8888 bitmap that editImage can draw on. If
                // decodeStream returns null, this line throws, the outer catch logs it and
                // editImage is not called.
                workingBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (workingBitmap != null) {
                    //save image
                    if (photoFile == null) {
                        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        photoFile = new File(directory.getPath() + File.separator + "IMG_" + imageName + ".jpg");
                    }
                    FileOutputStream out = new FileOutputStream(photoFile.getAbsolutePath());
                    workingBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                }
                editImage();
            } else {
                Log.i(TAG, "file not exist");
            }
        } catch (Exception e) {
            Log.i("Bitmap", String.valueOf(e));
        }

    }

    /**
     * Builds the four-step tutorial in the order record, text, delete, share. The library tracks
     * by SHOWCASE_ID whether it has already run.
     */
    private void showCase() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200); // 200 ms between each showcase view
        config.setMaskColor(Utils.MaskColour);
        // Casts context to MainActivity, so the tutorial also needs that host.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence((MainActivity) context, SHOWCASE_ID);
        sequence.setConfig(config);
        sequence.addSequenceItemWithSkip(
                recordButton,
                getString(R.string.share_tutorial_1),
                getString(R.string.share_tutorial_1_c), getString(R.string.next), getString(R.string.skip));
        sequence.addSequenceItemWithSkip(
                textButton,
                getString(R.string.share_tutorial_2),
                getString(R.string.share_tutorial_2_c), getString(R.string.next), getString(R.string.skip));
        sequence.addSequenceItemWithSkip(
                deleteButton,
                getString(R.string.delete),
                getString(R.string.share_tutorial_3_c), getString(R.string.next), getString(R.string.skip));
        sequence.addSequenceItemWithSkip(
                addTextButton,
                getString(R.string.share),
                getString(R.string.share_tutorial_4_c), getString(R.string.next), getString(R.string.skip));
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                // The shared flag is cleared on every dismissal and set again by onShow for the
                // next item, so it stays true only while a step is on screen.
                MainActivity.showcase = false;
                // Position 3 is the fourth and last item, which offers to replay the tutorial.
                if (position == 3) { //last one
                    if (getContext() == null) return;

                    //create dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);

                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater == null) return;

                    View dialogView = inflater.inflate(R.layout.dialog_tutorial, null);
                    builder.setView(dialogView);

                    final AlertDialog dialog = builder.create();

                    View okButton = dialogView.findViewById(R.id.tutorialDialogOkButton);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Resetting the stored state before calling showCase makes the
                            // sequence start again from the record button.
                            if (getContext() != null)
                                PrefsManager.resetShowcase(getContext(), SHOWCASE_ID);

                            showCase();
                            dialog.dismiss();
                        }
                    });

                    View cancelButton = dialogView.findViewById(R.id.tutorialDialogCancelButton);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }

            }
        });

        sequence.setOnSequenceItemSkippedListener(new MaterialShowcaseSequence.OnSequenceItemSkippedListener() {
            @Override
            public void onSkp(MaterialShowcaseView materialShowcaseView) {
                // Skipping asks for confirmation first. The context may be gone if the fragment
                // has been detached.
                if (getContext() == null) return;

                //create dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);

                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater == null) return;

                View dialogView = inflater.inflate(R.layout.dialog_tutorial, null);
                builder.setView(dialogView);

                final AlertDialog dialog = builder.create();
                TextView title = dialogView.findViewById(R.id.tutorialDialogTitle);
                title.setText(getString(R.string.skip_tutorial_dialog_title));

                View okButton = dialogView.findViewById(R.id.tutorialDialogOkButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming skips the rest of the sequence and clears the shared flag.
                        materialShowcaseView.skip();
                        MainActivity.showcase = false;
                        dialog.dismiss();
                    }
                });

                View cancelButton = dialogView.findViewById(R.id.tutorialDialogCancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView itemView, int position) {
                // Marks a tutorial step as visible. The dismiss and skip handlers clear the flag.
                MainActivity.showcase = true;
            }
        });

        sequence.start();
    }
}
