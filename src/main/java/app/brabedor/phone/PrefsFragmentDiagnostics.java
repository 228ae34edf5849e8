/*
 * Runs the diagnostics screen's two log actions, each on a LogFiles worker thread: packing log
 * files chosen by a day count into an archive to send, and deleting logs. Each click opens a
 * dialog; on confirmation the entry's summary shows progress, the static m_activeTask records
 * which task is running, and the worker starts. notifyTaskDone clears m_activeTask and, if a
 * fragment view currently exists, passes the result to onTaskFinished. onTaskFinished resets the
 * summaries, joins the worker, and either offers the archive through a send chooser or shows a
 * toast. onResume restores the progress summary from m_activeTask and hides or removes the send
 * entry when no developer contact string is set.
 */
package app.brabedor.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.sipnetic.app.R;

import java.io.File;

public final class PrefsFragmentDiagnostics extends BasePrefsFragment {
    /**
     * 0 means idle, 1 compressing, 2 deleting. It is static so a recreated fragment still sees a
     * task started by an earlier instance, and volatile so every thread reads the latest write;
     * while it is nonzero, neither dialog opens.
     */
    private static volatile int m_activeTask;
    /**
     * Set only while a view exists, from onCreateView to onDestroyView; notifyTaskDone delivers
     * results to it and drops them when it is null.
     */
    private static PrefsFragmentDiagnostics m_instance;
    /**
     * Workers started by this instance, joined and cleared in onTaskFinished; a recreated instance
     * holds null here and skips the joins.
     */
    private LogFiles.LogZipThread m_compressor;
    private LogFiles.LogCleanupThread m_deleter;

    public PrefsFragmentDiagnostics()
    {
        xmlResId = R.xml.pref_diag;
        targetClass = Settings.DiagnosticSettings.class;
    }

    private void showLogDaysDialog()
    {
        if (m_activeTask != 0)
            return;
        LayoutInflater li = LayoutInflater.from(getActivity());
        View v = li.inflate(R.layout.alert_edit_number, null);
        final EditText edit = (EditText)v.findViewById(R.id.editText);
        // The dialog suggests 2 days by default.
        edit.setText("2");

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.prefDiagLogDays);
        builder.setView(v);
        builder.setPositiveButton(R.string.btnOk,
                                  (dialog, which) -> onLogDaysConfirmed(edit, dialog, which));
        builder.setNegativeButton(R.string.btnCancel, null);
        builder.show();
    }

    private void startCompressLogs(EditText editDays)
    {
        Activity act = getActivity();
        if (act == null)
            return;

        int numDays;
        try {
            // Non-numeric input or a count of 0 or less ends the action silently, with no message.
            numDays = Integer.parseInt(editDays.getText().toString());
            if (numDays <= 0)
                return;
        } catch (Exception e) {
            return;
        }

        PhoneApplication app = (PhoneApplication)act.getApplication();
        File logDir = app.getExternalFilesDir("Logs");
        // Null or an empty array from LogFiles.listOldLogFiles means there is nothing to compress,
        // which the user is told by toast.
        File []files = LogFiles.listOldLogFiles(logDir, numDays);
        if (files == null || files.length == 0) {
            Toast.makeText(act, R.string.prefDiagNoLogs, Toast.LENGTH_SHORT).show();
            return;
        }
        // The archive is written as logs.zip inside the same Logs directory.
        File tmpFile = new File(logDir, "logs.zip");
        String zipName = tmpFile.getAbsolutePath();

        PreferenceManager root = getPreferenceManager();
        PreferenceScreen screen;

        screen = (PreferenceScreen)root.findPreference("_sendLogFiles");
        screen.setSummary(R.string.prefDiagCompressingLogs);
        // The flag is set before the worker starts, so neither dialog can open again until
        // notifyTaskDone clears it.
        m_activeTask = 1;
        m_compressor = new LogFiles.LogZipThread(files, zipName, app);
        m_compressor.start();
    }

    private boolean onSendLogsClick(Preference pref)
    {
        showLogDaysDialog();
        return true;
    }

    private void startDeleteLogs()
    {
        Activity act = getActivity();
        if (act == null)
            return;

        PhoneApplication app = (PhoneApplication)act.getApplication();
        PreferenceManager root = getPreferenceManager();
        PreferenceScreen screen;

        screen = (PreferenceScreen)root.findPreference("_deleteLogFiles");
        screen.setSummary(R.string.prefDiagDeletingLogs);
        // Same order as compression: the flag is set before the deleting worker starts.
        m_activeTask = 2;
        m_deleter = new LogFiles.LogCleanupThread(app);
        m_deleter.start();
    }

    private void showDeleteConfirm()
    {
        if (m_activeTask != 0)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.titleConfirm);
        builder.setMessage(R.string.msgConfirmDeleteLogs);
        builder.setPositiveButton(R.string.btnOk, (dialog, which) -> onDeleteConfirmed(dialog, which));
        builder.setNegativeButton(R.string.btnCancel, null);
        builder.show();
    }

    private boolean onDeleteLogsClick(Preference pref)
    {
        showDeleteConfirm();
        return true;
    }

    /**
     * Runs on the worker's callback; result 4 is a finished archive (data is its path), 5 a
     * compression error and 6 a deletion success, where data is the deleted size as a Long. After deletion both entries are disabled.
     */
    private void onTaskFinished(int result, Object data)
    {
        PreferenceManager root = getPreferenceManager();
        PreferenceScreen screen;

        // Both summaries are cleared whichever task finished; a missing entry is skipped.
        screen = (PreferenceScreen)root.findPreference("_sendLogFiles");
        if (screen != null) {
            screen.setSummary(null);
            if (result == 6)
                screen.setEnabled(false);
        }
        screen = (PreferenceScreen)root.findPreference("_deleteLogFiles");
        if (screen != null) {
            screen.setSummary(null);
            if (result == 6)
                screen.setEnabled(false);
        }
        // Waits for each worker thread to end before dropping the reference; an exception while
        // joining is ignored.
        if (m_compressor != null) {
            try {
                m_compressor.join();
            }
            catch (Exception e) {
            }
            m_compressor = null;
        }
        if (m_deleter != null) {
            try {
                m_deleter.join();
            }
            catch (Exception e) {
            }
            m_deleter = null;
        }

        FragmentActivity act = getActivity();
        // Without an attached activity no toast or chooser is shown, and the result is lost.
        if (act == null)
            return;
        String text = null;
        if (result == 5) {
            text = getString(R.string.prefDiagErrorCompressingLogs);
        } else if (result == 6) {
            // For result 6, data must be a Long; formatFileSize turns it into the size text placed
            // in the message.
            app.util.ThemeAttrResolver.FormattedSize size = app.util.ThemeAttrResolver.formatFileSize((Long)data, getResources(), true);
            text = getString(R.string.prefDiagDeletedLogs, size.sizeText);
        } else if (result == 4) {
            // The archive is ready: it is handed to the app the user picks to send it.
            Intent send = createSendIntent(act, (String)data);
            try {
                act.startActivity(Intent.createChooser(send, getString(R.string.prefDiagEmailSubject)));
            } catch (android.content.ActivityNotFoundException e) {
                text = getString(R.string.msgNoAppForAction);
            }
        }
        if (text != null)
            Toast.makeText(act, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the busy flag first, so the dialogs work again even when no fragment is there to
     * receive the result.
     */
    static void notifyTaskDone(int resultCode, Object attachment)
    {
        m_activeTask = 0;
        PrefsFragmentDiagnostics instance = m_instance;
        if (instance != null) {
            instance.onTaskFinished(resultCode, attachment);
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which)
    {
        startDeleteLogs();
    }

    /**
     * Builds an ACTION_SEND intent for the archive. The email recipient is added only when the
     * developer contact string is non-empty, the file is attached as a stream URI from
     * FileProvider.buildUri, and the read-permission flag lets the chosen app open that URI.
     */
    static Intent createSendIntent(Context ctx, String logFileName)
    {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        String contact = ctx.getString(R.string.developerContact);
        if (!contact.isEmpty())
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{contact});
        i.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.prefDiagEmailSubject));
        i.putExtra(Intent.EXTRA_STREAM,
                   FileProvider.buildUri(ctx, logFileName, "global"));
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return i;
    }

    private void onLogDaysConfirmed(EditText editDays, DialogInterface dialog, int which)
    {
        startCompressLogs(editDays);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // With no contact set, the send entry is hidden right after the XML is loaded.
        if (getString(R.string.developerContact).isEmpty()) {
            PreferenceScreen screen = (PreferenceScreen)getPreferenceManager().findPreference("_sendLogFiles");
            screen.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        m_instance = this;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        m_instance = null;
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both entries are enabled only while Logger.isAvailable() returns true.
        boolean enabled = Logger.isAvailable();
        PreferenceManager root = getPreferenceManager();

        PreferenceScreen screen = (PreferenceScreen)root.findPreference("_sendLogFiles");
        // The summary is restored from the static flag, so returning to the screen during
        // compression still shows progress.
        if (!getString(R.string.developerContact).isEmpty()) {
            if (m_activeTask == 1) {
                screen.setSummary(R.string.prefDiagCompressingLogs);
            } else {
                screen.setSummary(null);
            }
            screen.setEnabled(enabled);
        } else {
            // Without a contact, the send entry is removed from the logging category instead.
            PreferenceCategory loggingCat = (PreferenceCategory)getPreferenceScreen().findPreference("catLogging");
            if (screen != null)
                loggingCat.removePreference(screen);
        }
        // Click listeners are set again on every resume.
        if (screen != null)
            screen.setOnPreferenceClickListener((pref) -> onSendLogsClick(pref));

        screen = (PreferenceScreen)root.findPreference("_deleteLogFiles");
        if (m_activeTask == 2) {
            screen.setSummary(R.string.prefDiagDeletingLogs);
        } else {
            screen.setSummary(null);
        }
        screen.setEnabled(enabled);
        screen.setOnPreferenceClickListener((pref) -> onDeleteLogsClick(pref));
    }

    @Override
    protected boolean validate(Object _settings, PrefsActivityBase.ValidationResult vResult)
    {
        Settings.DiagnosticSettings settings = (Settings.DiagnosticSettings) _settings;

        // Both log levels must lie between 0 and 100 inclusive; 101 or -1 fails.
        if (settings.logPhone < 0 || settings.logPhone > 100 ||
            settings.logUi < 0 || settings.logUi > 100
        ) {
            vResult.messageId = R.string.msgBadLogLevel;
            return false;
        }
        return true;
    }
}
