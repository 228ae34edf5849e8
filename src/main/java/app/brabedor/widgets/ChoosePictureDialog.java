/*
 * Runs the dialog of a picture preference. The user picks an image, the dialog copies it into a
 * private tmp folder and shows a scaled preview, and a positive close hands the copy's path,
 * display name and temp flag to ChoosePicturePreference. filePath, displayName and isTemp are the
 * shared state: onBindDialogView loads them from the preference, and saved instance state
 * overrides them in onActivityCreated. onActivityResult and onRemoveClicked change them, and
 * updateViews redraws from filePath. The view fields are set in onBindDialogView, so updateViews
 * must not run before it.
 */
package app.brabedor.widgets;

import app.util.FileUriUtils;
import app.util.ImageLoader;
import app.util.PermissionUtils;
import app.util.ThemeAttrResolver;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.brabedor.phone.PhoneApplication;

import com.sipnetic.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ChoosePictureDialog extends androidx.preference.PreferenceDialogFragmentCompat
{
    protected ImageView pictureView;
    protected Button chooseButton;
    protected Button removeButton;
    /**
     * True when filePath names a copy made by copyToTempFile, so that the next successful copy
     * deletes it. It is reset to false whenever values come from the preference.
     */
    private boolean isTemp;
    /**
     * Null or empty means no picture. onRemoveClicked uses empty, so the cleared choice survives
     * onSaveInstanceState and can be persisted.
     */
    private String filePath;
    private String displayName;

    /**
     * Returns the new copy's absolute path, or null on any failure. A previous temp copy is
     * deleted once the new copy is made, so only one temp file exists per dialog.
     */
    private String copyToTempFile(Uri uri)
    {
        Context ctx = requireContext();
        File filesDir = ctx.getFilesDir();
        // A null files directory gives null before anything is copied.
        if(filesDir == null)
            return null;
        String checkName = FileUriUtils.getPathFromUri(ctx, uri);
        String sourceName = checkName == null ? null : ThemeAttrResolver.getFileNameFromPath(checkName);
        String ext;
        // The extension comes from the MIME type of the source path, and checkName is reused to
        // hold that MIME type. The chain stops at the first null, and ext then stays null.
        if(checkName != null && (checkName = ThemeAttrResolver.getMimeType(checkName)) != null)
            ext = ThemeAttrResolver.getExtension(checkName);
        else
            ext = null;
        String destFilePath;
        ContentResolver resolver = ctx.getContentResolver();
        try
        {
            File tempDir = new File(filesDir, "tmp");
            // mkdir returns false when tmp already exists, and that result is ignored. A real
            // failure shows up as an exception from createTempFile.
            tempDir.mkdir();
            // With ext null, File.createTempFile uses its default .tmp suffix. The random part it
            // puts between prefix and suffix keeps names unique inside tmp.
            File destFile = File.createTempFile("img-", (ext == null ? null : ("." + ext)), tempDir);
            android.util.Log.v("ChoosePicturePrefDialog", "creating temp file: " + destFile);
            destFilePath = destFile.getAbsolutePath();
            InputStream is = resolver.openInputStream(uri);
            OutputStream os = new FileOutputStream(destFile);
            byte buffer[] = new byte[32768];
            int nRead;
            int totRead = 0;
            // read returns -1 at end of stream, and the loop also stops on a zero count.
            while((nRead = is.read(buffer)) > 0)
            {
                totRead += nRead;
                // The cap is 10485760 bytes. With 32768-byte reads, 320 full buffers reach exactly
                // the cap and pass, but a 321st brings the total to 10518528 and throws; the catch
                // turns that into null.
                if(totRead > 10*1024*1024)
                    throw new RuntimeException("Maximum size exceeded");
                os.write(buffer, 0, nRead);
            }
            is.close();
            os.close();
            // The old temp copy is deleted only after the new copy is complete, so a failed copy
            // leaves the previous choice usable. A path loaded from the preference (isTemp false)
            // is never deleted here.
            if(filePath != null && isTemp)
                ChoosePicturePreference.deleteTempFile(filePath);
        }
        catch(Exception ex)
        {
            return null;
        }
        // displayName is set only on success and holds the picked file's name, or null.
        displayName = sourceName;
        return destFilePath;
    }

    /**
     * From API 33 the picker opens without asking. Before that, WRITE_EXTERNAL_STORAGE must be
     * held; when it is not, this tap only makes the permission request and opens no picker.
     */
    private void onChooseClicked(View view)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            launchPicker();
        else
        {
            if(PermissionUtils.hasPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                launchPicker();
            else
                PermissionUtils.requestPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 0x800);
        }
    }

    /**
     * Clears the choice with empty strings rather than null, leaving isTemp as it was. updateViews
     * treats empty as no file, and a positive close then persists the empty path if the preference
     * accepts it.
     */
    private void onRemoveClicked(View view)
    {
        filePath = "";
        displayName = "";
        updateViews();
    }

    protected void updateViews()
    {
        // Shows either the choose button, or the remove button with the preview, never both.
        boolean hasFile = (filePath != null && !filePath.isEmpty());
        chooseButton.setVisibility(hasFile ? View.GONE : View.VISIBLE);
        removeButton.setVisibility(hasFile ? View.VISIBLE : View.GONE);
        pictureView.setVisibility(hasFile ? View.VISIBLE : View.GONE);
        if(hasFile)
        {
            android.graphics.Point displaySize = new android.graphics.Point();
            requireActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);
            int screenWidth = displaySize.x;
            if(displaySize.y < screenWidth)
                screenWidth = displaySize.y;
            float density = getResources().getDisplayMetrics().density;
            // The preview box is the shorter screen side minus 60 dp wide and 140 dp high. For
            // example, 1080x1920 at density 2.75 gives 1080 - 165 = 915 by 385 pixels.
            int dW = screenWidth - ((int)(60*density));
            // If the 60 dp margin takes the whole width, half the shorter side is used instead.
            if(dW <= 0)
                dW = screenWidth / 2;
            int dH = (int)(140 * density);
            ImageLoader.ImageHolder holder = new ImageLoader.ImageHolder();
            // When loading fails, the view keeps whatever bitmap it already had.
            if(ImageLoader.loadKeepAspect(requireActivity(), filePath, dW, dH, holder))
                pictureView.setImageBitmap(holder.bitmap);
        }
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        // The preview and the choose button share one listener, so tapping the shown picture picks
        // a replacement.
        View.OnClickListener clickListener = (View v) -> onChooseClicked(v);
        pictureView = (ImageView)view.findViewById(R.id.picture);
        pictureView.setOnClickListener(clickListener);
        chooseButton = (Button)view.findViewById(R.id.chooseBtn);
        chooseButton.setOnClickListener(clickListener);
        removeButton = (Button)view.findViewById(R.id.removeBtn);
        removeButton.setOnClickListener((View v) -> onRemoveClicked(v));
        ChoosePicturePreference preference = (ChoosePicturePreference)getPreference();
        filePath = preference.getFileName();
        displayName = preference.getDisplayName();
        // Values from the preference are never temp copies made by this dialog.
        isTemp = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Null values are left out. getString in onActivityCreated then returns null for them, so
        // null survives the round trip.
        if(filePath != null)
            outState.putString("filename", filePath);
        if(displayName != null)
            outState.putString("displayName", displayName);
        outState.putBoolean("isTemp", isTemp);
    }

    protected void launchPicker()
    {
        // Uses ACTION_OPEN_DOCUMENT from API 19 and ACTION_PICK before that, both aimed at
        // external MediaStore images.
        Intent i = new Intent(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_PICK),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try
        {
            // The result comes back to onActivityResult under REQID_GET_FILE_FOR_ID.
            startActivityForResult(i, REQID_GET_FILE_FOR_ID);
        }
        catch(android.content.ActivityNotFoundException unused)
        {
            ((PhoneApplication)requireContext().getApplicationContext()).showMessage(requireActivity(), R.string.msgNoAppForAction, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled pick or a missing result intent changes nothing.
        if(resultCode == android.app.Activity.RESULT_OK && data != null)
        {
            switch(requestCode)
            {
                case REQID_GET_FILE_FOR_ID:
                {
                    Uri fileUri = data.getData();
                    if(fileUri == null)
                        return;
                    String copyPath = copyToTempFile(fileUri);
                    // A failed copy keeps the current choice and its preview.
                    if(copyPath == null)
                        return;
                    filePath = copyPath;
                    // Marking the path as temp lets the next copy delete it, and the flag is
                    // passed to the preference on a positive close.
                    isTemp = true;
                    updateViews();
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        // A negative close discards the dialog's choice, and the preference keeps its old values.
        if(positiveResult)
        {
            // A null path becomes empty, so the preference is given empty rather than null.
            if(filePath == null)
                filePath = "";
            ChoosePicturePreference preference = (ChoosePicturePreference)getPreference();
            // The choice is handed to the preference and persisted only when the preference
            // accepts the path.
            if(preference.isFilePathValid(filePath))
            {
                preference.setFilePath(filePath);
                preference.setDisplayName(displayName);
                preference.setTemp(isTemp);
                preference.persistFilePath(filePath);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Saved state overrides the values loaded from the preference in onBindDialogView.
        if(savedInstanceState != null)
        {
            filePath = savedInstanceState.getString("filename");
            displayName = savedInstanceState.getString("displayName");
            isTemp = savedInstanceState.getBoolean("isTemp");
        }
        // updateViews runs here, after the views are bound, so the preview shows the restored or
        // loaded state.
        updateViews();
    }

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int REQID_GET_FILE_FOR_ID = 1028;
}
