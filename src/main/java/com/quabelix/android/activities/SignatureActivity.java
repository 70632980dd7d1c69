/*
 * Captures a finger-drawn signature, asks for the signer's name, and saves the strokes as a JPEG
 * that is scheduled for upload, returned to the caller and written to the signature database.
 * DrawingPanel appends one Path per stroke to the shared _graphics list, which onDraw paints,
 * Clear empties, the Save handler checks for emptiness and saveSignature redraws into a bitmap.
 * The flow runs Save, then the name dialog, then saveSignature, which on success sets the result
 * and finishes. The work order and time sheet ids read in onCreate go into the file name, the
 * upload and the SignatureEntry.
 */
package com.quabelix.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.data.signatures.SignatureDatabase;
import com.quabelix.android.data.signatures.SignatureEntry;
import com.quabelix.android.helpers.FileHelper;
import com.quabelix.android.helpers.FsDate;
import com.quabelix.android.helpers.FsLogger;
import com.quabelix.android.helpers.IOHelper;
import com.quabelix.android.services.FileUploadRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class SignatureActivity extends ConfigActivity {
    /**
     * Fixed id that lets the Clear button and the name dialog find the panel through findViewById.
     */
    static final int DrawingPanelID = 500;

    /**
     * Strokes in drawing order; touch handling adds to it on the UI thread, and the save path
     * reads it when the name is confirmed.
     */
    private ArrayList<Path> _graphics = new ArrayList<Path>();

    private Paint mPaint;
    private DrawingPanel dp = null;

    /**
     * Built in onCreate, e.g. lpwo=12,timesheetid=-1 when no time sheet id was passed.
     */
    private String mEventLabel;

    // Information passed in
    //
    public static final String KEY_INT_LP_WO_ID = "link_person_wo_id";
    public static final String KEY_INT_CT_TIME_SHEET_ID = "current_time_sheet_id";

    /**
     * Overwritten in onCreate, where it becomes -1 when the intent lacks the extra.
     */
    private int link_person_wo_id = 0;
    private int mCurrentTimeSheetId;


    // Information passed out
    //
    public static final String RESULT_EXTRA_DONE_ACTION_CODE = "done_action_code";
    public static final String RESULT_EXTRA_SIGNATURE_FILE_PATH = "signature_file_path";
    public static final String RESULT_EXTRA_SIGNATURE_ENTRY = "signature_entry_object";


    private final FsLogger mLogger = FsLogger.getInstance();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(signatureView());

        mPaint = new Paint();
        mPaint.setDither(true);
        // White strokes suit the black panel background; the saved image uses its own black paint
        // instead.
        mPaint.setColor(SIGNATURE_IMAGE_COLOR);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(3);

        Intent intent = getIntent();
        // Missing extras yield -1, which then flows into the file name, the upload request and the
        // entry.
        link_person_wo_id = intent.getIntExtra(KEY_INT_LP_WO_ID, -1);

        mCurrentTimeSheetId = intent.getIntExtra(KEY_INT_CT_TIME_SHEET_ID, -1);

        mEventLabel = "lpwo=" + link_person_wo_id + ",timesheetid=" + mCurrentTimeSheetId;
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    private View.OnClickListener save_signature = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any stroke counts, even a single tap, since touching down already adds a path.
            if (_graphics.isEmpty()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.sign_in_first), Toast.LENGTH_SHORT).show();
            } else
                showSignatureConfirmationDialog();
        }
    };

    //inner class for Drawing Panel
    class DrawingPanel extends View {
        private Path path;

        public DrawingPanel(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A zero-length segment at the touch point makes a tap render as a round dot.
                path = new Path();
                path.moveTo(event.getX(), event.getY());
                path.lineTo(event.getX(), event.getY());
                // add the path to the list
                _graphics.add(path);
                //tell the view to update
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                //draw path
                path.lineTo(event.getX(), event.getY());
                //tell the view to update
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                //draw path
                path.lineTo(event.getX(), event.getY());
                //tell the view to update
                invalidate();
            }
            // Returning true for every event keeps the move and up events of the gesture coming to
            // this view.
            return true;
        }

        @Override
        public void onDraw(Canvas canvas) {
            //paint background black
            canvas.drawRGB(0, 0, 0);

            //draw graphics
            for (Path path : _graphics) {
                canvas.drawPath(path, mPaint);
            }

            // Draw a long line across the image just above the bottom edge, for draw the prospective signature owner.
            final float extraMargin = 20.0f;

            // The guide line sits 20 px above the bottom and is inset 20 px on each side: on a 480
            // by 800 canvas it runs from (20, 780) to (460, 780). It is drawn only on screen,
            // since saveSignature paints just the strokes.
            float yPos = canvas.getHeight() - extraMargin;

            canvas.drawLine(extraMargin, yPos, canvas.getWidth() - extraMargin, yPos, mPaint);
        }

        //clears graphics and redraws
        public void clear() {
            // Emptying the shared list means Save will again ask the user to sign first.
            _graphics.clear();
            invalidate();
        }
    }

    /**
     * Buttons sit above the panel; both take weight 1, so Save and Clear split the row width
     * evenly, and the panel fills what is left.
     */
    private ViewGroup signatureView() {
        LinearLayout v = new LinearLayout(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        v.setOrientation(LinearLayout.VERTICAL);

        dp = new DrawingPanel(this);
        dp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        dp.setId(DrawingPanelID);

        LinearLayout.LayoutParams btnLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLayout.weight = 1;

        Button btn = new Button(this);
        btn.setText("Save");
        btn.setLayoutParams(btnLayout);
        btn.setGravity(Gravity.CENTER);

        Button btn2 = new Button(this);
        btn2.setText("Clear");
        btn2.setLayoutParams(btnLayout);
        btn2.setGravity(Gravity.CENTER);

        LinearLayout btnLayouts = new LinearLayout(this);
        btnLayouts.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        btnLayouts.addView(btn);
        btnLayouts.addView(btn2);

        btn.setOnClickListener(save_signature);

        btn2.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                DrawingPanel dp = (DrawingPanel) findViewById(DrawingPanelID);
                dp.clear();
            }
        });

        v.addView(btnLayouts);
        v.addView(dp);

        return v;
    }


    static final int SIGNATURE_IMAGE_WIDTH = 480;
    static final int SIGNATURE_IMAGE_HEIGHT = 800;

    static final int SIGNATURE_IMAGE_COLOR = Color.WHITE;

    static final int SIGNATURE_IMAGE_INSET = 0;

    protected void showSignatureConfirmationDialog() {
        LayoutInflater factory = LayoutInflater.from(this);

        final View textEntryView = factory.inflate(R.layout.input_dialog, null);

        TextView textView = (TextView) textEntryView.findViewById(R.id.input_dialog_label);

        textView.setText(getResources().getString(R.string.sign_owner_name));

        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.sign_confirmation)).setView(textEntryView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText inputText = (EditText) textEntryView.findViewById(R.id.input_dialog_editText);

                        String signatureOwner = inputText.getEditableText().toString();

                        // Names under three characters, counted before trimming, are rejected with
                        // a toast; the dialog still closes, so the user taps Save again. For
                        // example, Al is rejected and Ann is accepted.
                        if (signatureOwner.length() < 3) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_valid_name), Toast.LENGTH_SHORT).show();
                        } else {
                            DrawingPanel drawingPanel = (DrawingPanel) findViewById(DrawingPanelID);

                            saveSignature(drawingPanel, signatureOwner);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    private void saveSignature(View view, String signatureOwner) {
        /*
        ** saves the signature bitmap
        ** to the file system
        */
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        // The bitmap matches the panel's current size, so stroke coordinates map one to one onto
        // the image.
        Canvas canvas = new Canvas(bitmap);

        // Fill the background
        canvas.drawColor(Color.WHITE);

        // Black strokes on a white fill, the same width as on screen, so the saved JPEG reads as
        // ink on paper.
        Paint tempPaint = new Paint();

        tempPaint.setDither(true);
        tempPaint.setColor(Color.BLACK);
        tempPaint.setStyle(Paint.Style.STROKE);
        tempPaint.setStrokeJoin(Paint.Join.ROUND);
        tempPaint.setStrokeCap(Paint.Cap.ROUND);
        tempPaint.setStrokeWidth(3);

        for (Path path : _graphics) {
            canvas.drawPath(path, tempPaint);
        }

        String cleanOwnerString = signatureOwner.trim();

        // Whitespace runs become underscores and other non-alphanumerics are dropped: Ann
        // Lee-Smith gives Ann_LeeSmith, so the name is signature_12_Ann_LeeSmith_ followed by the
        // date string and .jpg.
        cleanOwnerString = cleanOwnerString.replaceAll("\\s+", "_");
        cleanOwnerString = cleanOwnerString.replaceAll("[^A-Za-z0-9_]", "");

        FsDate dateObj = new FsDate(new Date());

        String fileName = "signature_" + link_person_wo_id + "_" + cleanOwnerString + "_" + dateObj.toFileNameString() + ".jpg";

        File temp_file = new File(FileHelper.getAppSignaturesDirectory(), fileName);

        FileOutputStream fOut = null;

        // Compressing into memory first lets the same JPEG bytes go to both the file and the
        // SignatureEntry.
        ByteArrayOutputStream bo=new ByteArrayOutputStream(1024*64);

        boolean success = false;

        // set when an exception was already logged while saving
        boolean exceptionLogged = false;

        try {
            fOut = new FileOutputStream(temp_file);

            // Quality is 100; success reflects compress alone, while the buffer is written to the
            // file in either case, and a false result leads to the file being deleted below.
            success=bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bo);

            //write baos bytes into the file output stream
            bo.writeTo(fOut);

        } catch (Exception e) {
            FsLogger.getInstance().LogHandledException(e, "File path: " + temp_file);
            success = false;
            // The flag stops the failure branch from logging this case a second time.
            exceptionLogged = true;
        } finally {
            IOHelper.close(fOut);
        }

        if (success) {
            // Send signature image (saved in the file system) for upload in the background

            FileUploadRequest.createSignatureUpload(Uri.fromFile(temp_file), "Work order signature", link_person_wo_id, mCurrentTimeSheetId).scheduleUpload();

            // The entry keeps the owner name as typed, not the cleaned form used in the file name.
            final SignatureEntry signatureEntry = new SignatureEntry(link_person_wo_id, mCurrentTimeSheetId, signatureOwner, bo.toByteArray());//bytes

            Intent resultIntent = new Intent().putExtra(RESULT_EXTRA_DONE_ACTION_CODE, RESULT_FIRST_USER).
                    putExtra(RESULT_EXTRA_SIGNATURE_FILE_PATH, temp_file.getAbsolutePath()).
                    putExtra(RESULT_EXTRA_SIGNATURE_ENTRY, signatureEntry);

            // RESULT_FIRST_USER is sent both as the result code and as the done action extra.
            setResult(RESULT_FIRST_USER, resultIntent);

            finish();

            // The application context lets the toast show even though the activity is already
            // finishing.
            Toast.makeText(getApplicationContext(), R.string.sign_saved, Toast.LENGTH_SHORT).show();

            // Save signature in sqlite database

            Thread thread = new Thread() {
                @Override
                public void run() {
                  // The database write runs off the UI thread after the result is set, so a
                  // failure there only reaches RB.handleInfo; the database is closed in every
                  // case.
                  SignatureDatabase sigDb = SignatureDatabase.obtain();

                    try {
                        sigDb.writeSignature(signatureEntry);
                    } catch(Exception e){
                        RB.handleInfo(e);
                    } finally {
                        sigDb.close();
                    }
                }
            };

            thread.start();

        } else {
            if (!exceptionLogged) {
                // Reached when compress returned false without throwing, so a synthetic exception
                // records it.
                FsLogger.getInstance().LogHandledException(new RuntimeException("Compression failure"), "File path: " + temp_file);
            }

            // Any file written before the failure is removed.
            temp_file.delete();

            Toast.makeText(getApplicationContext(), R.string.sign_save_failure, Toast.LENGTH_LONG).show();
        }
    }
}
