/*
 * Runs a step-by-step setup flow that creates one SIP account, either on first launch or when
 * started with the add_account action. At the end it either returns the account to the caller or
 * saves it and opens the main screen. An integer stage selects which card is visible and what the
 * bottom buttons do; goNext and goBack move between stages, and setStage redraws the views for
 * each one. The account is built by one of three login methods: manual server entry followed by a
 * connection test, a provider template loaded from assets, or a QR code read from the camera or
 * from a picked image. Decoded QR text reaches the activity through a static Handler and a static
 * instance field. Stage, method and form values are saved in onSaveInstanceState and rebuilt by
 * restoreState after recreation.
 */
package app.brabedor.phone;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.brabedor.widgets.ApertureView;
import app.brabedor.widgets.VideoView;

import com.sipnetic.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.util.PermissionUtils;
import app.util.ThemeAttrResolver;

/**
 * Receives surfaceReady and surfaceReleased from the preview VideoView, so the camera session can
 * be attached to, or detached from, whichever SurfaceTexture currently exists.
 */
public final class OnboardingActivity extends AppCompatActivity
    implements VideoView.SurfaceCallback
{
    // Live instance
    private static OnboardingActivity instance;
    /**
     * instance points at the most recently created activity so static code (ScanHandler,
     * PageFragment, loadPages) can reach it. activeCount counts instances created but not yet
     * destroyed, and onDestroy clears instance only when the count falls to zero, so destroying an
     * older instance while a newer one lives leaves instance set.
     */
    private static int activeCount;
    private PhoneApplication app;

    /**
     * One drawable per tour page. Its length fixes the pager's page count, the size of pageTexts
     * and how many text blocks loadPages reads, so a new page needs both an image here and a text
     * block in the page asset.
     */
    private static final int[] pageImages = {
        R.drawable.onboarding1,
        R.drawable.onboarding2,
        R.drawable.onboarding3
    };

    /**
     * Index i here is the index into stageViews and the argument to showStage, which is not the
     * stage number. setStage maps stage 1 to no card, stage 3 to index 2 or 3 by login method, and
     * stages 4, 5 and 6 to the same indices. Index 4 is the capture card, which onCreate leaves
     * out of card-width sizing and which is searched for camera views.
     */
    private static final int[] stageLayoutIds = {
        R.id.welcomeLay, R.id.methodLay, R.id.accountLayManual,
        R.id.accountLayTemplate, R.id.captureLay, R.id.testingLay,
        R.id.loginLay};

    /**
     * Static, so it outlives any one activity; it dispatches to whatever instance currently holds
     * and drops messages when none does.
     */
    private static final ScanHandler scanHandler = new ScanHandler();

    // Login
    private Settings.AccountTemplate[] accountTemplates;
    /**
     * Both arrays are loaded from assets in onCreate; accountQuirks may be null, and
     * findQuirkIndex and applyTestResult check for that.
     */
    private Settings.AccountQuirk[] accountQuirks;

    /**
     * Index into accountQuirks of the quirk that matches the server domain, or -1.
     * startConnectionTest sets it, applyTestResult reads it after the test, and it is saved across
     * recreation with -1 as the default.
     */
    private int quirkIndex = -1;
    /**
     * Chosen login path: 0 none, 1 manual server entry, 2 provider template, 3 QR code. The three
     * button handlers set it, and it is reset to 0 on going back or on cancelling the provider
     * picker.
     */
    private int loginMethod;
    /**
     * Index into accountTemplates chosen in the provider picker. goNext and updateNextButton index
     * accountTemplates with it on every non-manual, non-QR path, so it has to stay within the
     * array.
     */
    private int templateIndex;

    // General UI
    private static final String[] knownKeyboards = {
        "com.preff.kb.xm",
        "com.facemoji.lite.xiaomi",
        "com.touchtype.swiftkey"
    };

    /**
     * Caption and body per tour page, filled lazily by loadPages the first time a PageFragment
     * builds its view.
     */
    private PageText[] pageTexts;
    /**
     * Cards resolved in onCreate in the same order as stageLayoutIds.
     */
    private final ViewGroup[] stageViews = new ViewGroup[stageLayoutIds.length];
    /**
     * Latest preview surface reported by the VideoView, kept so a camera session started later can
     * attach to it; null after surfaceReleased for that texture.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Non-null only while a camera session is running; startCamera and stopCamera use it as the
     * running flag.
     */
    private ScanCameraSession cameraSession;
    /**
     * Account being built. goNext or a QR parse creates it, the connection test and the settings
     * screen update it, and copyFormToAccount completes it with the typed credentials.
     */
    private AccountManager.SIPAccount account;

    private ViewGroup dotLayout;
    private ViewPager pager;

    // Result layout
    private LinearLayout sipOptionsLayout;
    /**
     * Outcome of the last QR parse in handleScannedAccount: 0 when the text could not be parsed, 1
     * for an account without user or password, 2 for an account that carries both.
     */
    private int qrScanResult;

    // Scan aperture
    private int previewLeft;
    /**
     * Aperture rectangle in layout pixels of the capture frame. previewInset is the height of the
     * load-file button, which is subtracted from the bottom edge so the aperture ends above the
     * button.
     */
    private int previewTop;
    private int previewRight;
    private int previewBottom;
    private int previewInset;

    /**
     * True when the template has no website and applyTemplateUi built one from a domain; only then
     * does a spinner selection rewrite the displayed site.
     */
    private boolean websiteIsGuessed;
    /**
     * Set in onCreate and cleared by applyKeyboardFix, so the default-keyboard check runs at most
     * once per activity instance.
     */
    private boolean needsInputTypeFix;
    /**
     * Current step of the flow, 0 to 6, or 7 once saveAccountAndFinish has begun. goNext, goBack,
     * setStage and onSaveInstanceState all branch on it.
     */
    private int stage = 0;
    /**
     * Zero-based tour page shown by the pager. Page 2 is the last one, and reaching it swaps the
     * skip and next buttons for the primary button.
     */
    private int demoPage = 0;

    private VideoView videoView;
    private ApertureView apertureView;
    private Button secondaryButton;
    private Button primaryButton;
    private ImageButton nextButton;
    private TextView spinnerCommentText;
    private TextView commentText;
    private Spinner serverSpinner;
    private CheckBox tlsCheck;
    private CheckBox srtpCheck;
    private EditText subdomainEdit;
    private EditText serverEdit;
    private EditText loginEdit;
    private EditText passwordEdit;
    private Button continueAnywayButton;

    /**
     * Single-element array passed to the camera session's setCameraIds; no other code here reads
     * or writes it.
     */
    private final int[] textureNames = {0};

    /**
     * True when launched with the add_account action. The activity then starts at stage 2, skips
     * the tour, and hands the account back with setResult instead of saving it.
     */
    private boolean addingAccount;


    /**
     * Picks the transport mask and STUN flag for the test: the defaults are 7 and true, replaced
     * by the quirk's values when a quirk matches the domain. quirkIndex is kept on the field
     * rather than in a local because applyTestResult later reads it to switch off extensions for
     * the same domain. A port of 0 is passed as is when none was typed.
     */
    private void startConnectionTest(ServerAddress ea)
    {
        ConnectionTester tester = app.getConnectionTester();
        int transportMask = 7;
        boolean stun = true;
        quirkIndex = findQuirkIndex(ea.domain);
        if(quirkIndex != -1) {
            // Quirk found
            Settings.AccountQuirk quirk = accountQuirks[quirkIndex];
            transportMask = quirk.transportMask;
            stun = quirk.enableStun;
        }
        tester.start(ea.domain, ea.port, app, transportMask, stun);
    }

    /**
     * Runs on each layout change of the capture frame. The aperture bottom is pulled up by the
     * load button's height; for example, a frame bottom of 1600 with a 150-pixel button gives
     * 1450.
     */
    private void onPreviewLayoutChanged(View v, int left, int top, int right,
                                        int bottom, int oldLeft, int oldTop,
                                        int oldRight, int oldBottom)
    {
        /* Update aperture position */
        previewLeft = left; previewTop = top;
        previewRight = right; previewBottom = bottom - previewInset;
        updateAperture();
    }

    /**
     * Assumes every child of dotLayout is an ImageView, one per page. The dot whose index equals
     * page gets the large drawable and all others the small one.
     */
    private void updatePageDots(int page)
    {
        int count = dotLayout.getChildCount();

        for(int i = 0; i < count; ++i) {
            ImageView dot = (ImageView) dotLayout.getChildAt(i);
            dot.setBackgroundResource(i == page? R.drawable.dot_large:
                                                 R.drawable.dot);
        }
    }

    /**
     * Puts the account's user into the login field and the name from the parsed account reference
     * into the password field, then recomputes the primary button state from the new text.
     */
    private void fillAccountFields(AccountManager.SIPAccount acct)
    {
        AccountManager.AccountRef ar;

        ar = AccountManager.parseAccountRef(acct.authPasswordEx);
        // Fill account info
        loginEdit.setText(acct.user);
        passwordEdit.setText(ar.name);

        updateNextButton();
    }

    /**
     * Negative-button handler of the provider picker. Clearing loginMethod returns the flow to a
     * no-method state, while stage stays 2.
     */
    private void onLoginMethodCancelled(DialogInterface dialog, int which)
    {
        loginMethod = 0;
    }

    /**
     * Rebuilds the screen from the bundle written by onSaveInstanceState, so the keys used here
     * must match the ones written there. Fields are restored before setStage so the stage switch
     * sees the restored loginMethod, qrScanResult and account. A null bundle means a first start
     * and changes nothing.
     */
    private void restoreState(Bundle sis)
    {
        if(sis == null) {
            return;
        }
        stage = sis.getInt("stage");
        templateIndex = sis.getInt("template");
        quirkIndex = sis.getInt("quirk", -1);
        loginMethod = sis.getInt("method");
        // qrScanRes is only written for this same combination, so it is only read for it too.
        if(loginMethod == 3 && stage == 6) {
            qrScanResult = sis.getInt("qrScanRes");
        }
        if(stage == 1) {
            demoPage = sis.getInt("demoPage");
            pager.setCurrentItem(demoPage);
        }
        // For template logins past the picker, applyTemplateUi must run first so the spinner has
        // its adapter before setSelection applies the saved index.
        if(loginMethod == 1) {
            // Manual config
            serverEdit.setText(sis.getString("server"));
        } else if(loginMethod == 2 && stage != 2) {
            // Restore provider list template
            applyTemplateUi();
            subdomainEdit.setText(sis.getString("server"));
            serverSpinner.setSelection(sis.getInt("domainIndex"));
            tlsCheck.setChecked(sis.getBoolean("tls"));
            srtpCheck.setChecked(sis.getBoolean("srtp"));
        }
        // A running test is not restarted here. The account is recreated with the parsed domain,
        // and if the tester finished while the activity was gone its result is applied now.
        // parseServerAddress may show an error dialog and return null, which leaves the domain
        // unset.
        if(stage == 5) {
            // Restore test configuration
            account = AccountManager.newAccount();
            String extraSuffix = extractDomainSuffix(AccountManager.getDomainPattern());
            ServerAddress ea = parseServerAddress(serverEdit.getText().toString(), extraSuffix);
            if(ea != null) {
                account.domain = ea.domain;
            }

            ConnectionTester tester = app.getConnectionTester();
            if(tester.isFinished()) {
                // Apply the tester's result
                applyTestResult();
            }
        } else if(stage == 6) {
            // Restore account fields
            Serializable obj = sis.getSerializable("account");
            if(obj != null) {
                account = (AccountManager.SIPAccount) obj;
            }
            loginEdit.setText(sis.getString("user"));
            passwordEdit.setText(sis.getString("password"));
        }
        // The primary button is re-enabled first; for stages 3 and 6, setStage calls
        // updateNextButton, which may disable it again based on the restored text.
        primaryButton.setAlpha(1);
        primaryButton.setEnabled(true);
        setStage(stage);

        // The picker dialog is not part of the saved state, so it is reopened when the activity
        // was recreated while that choice was pending.
        if(stage == 2 && loginMethod == 2) {
            showProviderPicker();
        }
    }

    /**
     * Serves both the back key and the secondary button. Stages 1 and 3 return to the method
     * choice at stage 2, hiding the tour views and the keyboard and clearing the method. Stage 4
     * stops the camera first, and stage 5 cancels the running test and returns to the server form.
     * Stage 6 clears the typed credentials and returns to the camera for QR logins or to stage 3
     * otherwise. Stages 0 and 2 and any other value ask whether to leave.
     */
    private void goBack()
    {
        switch(stage) {
        case 1:
            pager.setVisibility(View.INVISIBLE);
            dotLayout.setVisibility(View.INVISIBLE);
            /* FALLTHROUGH */
        case 3:
            loginMethod = 0;
            // mgr stays in scope for the later cases because the whole switch is one block; case 6
            // assigns it again before use.
            InputMethodManager mgr = (InputMethodManager) getSystemService(
                                         INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(serverEdit.getWindowToken(), 0);
            setStage(2);
            break;

        case 4:
            stopCamera();
            setStage(2);
            break;

        case 5:
            app.getConnectionTester().cancel();
            setStage(3);
            break;

        case 6: {
            if(loginMethod == 2 || loginMethod == 3) {
                mgr = (InputMethodManager) getSystemService(
                          INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(loginEdit.getWindowToken(), 0);
            }
            clearCredentials();
            setStage(loginMethod != 3? 3: 4);
            break;
        }
        default:
            confirmExit();
        }
    }

    /**
     * cancel() does not invoke the negative-button handler, so loginMethod stays 2; selectTemplate
     * has already moved the flow to stage 3.
     */
    private void onTemplateItemClicked(AlertDialog dialog, AdapterView parent,
                                       View view, int itemIndex, long id)
    {
        selectTemplate(itemIndex);
        dialog.cancel();
    }

    /**
     * Leaving without an account: an add-account caller gets RESULT_CANCELED, while a first-run
     * user is still sent to the main screen.
     */
    private void finishOnboarding()
    {
        if(addingAccount) {
            setResult(RESULT_CANCELED);
        } else {
            openMainAndFinish();
        }
        finish();
    }

    /**
     * Moves the flow forward. Stages 0 and 1 both lead to stage 2: from 0 the stage is incremented
     * twice, so 0 becomes 2 and the welcome card's primary button skips the tour. Stage 3 either
     * starts the connection test (manual login) or builds the account from the template and goes
     * to stage 6. Stages 4 and 5 go to stage 6 with the current account, and stage 6 saves.
     */
    private void goNext()
    {
        if(stage < 2) {
            // Tour pages
            if(stage == 1) {
                pager.setVisibility(View.INVISIBLE);
                dotLayout.setVisibility(View.INVISIBLE);
            } else if(stage == 0) {
                ++stage;
            }
            ++stage;
            setStage(stage);
            return;
        }

        ServerAddress ea;
        String extraSuffix;

        switch(stage) {
        case 2:
            setStage(3);
            return;

        case 3:
            if(loginMethod == 1) {
                // Manual setup --> Test
                extraSuffix = extractDomainSuffix(AccountManager.getDomainPattern());
                ea = parseServerAddress(serverEdit.getText().toString(),extraSuffix);
                // null means parseServerAddress has already shown an error dialog, so the user
                // stays on the form.
                if(ea == null) {
                    return;
                }
                account = AccountManager.newAccount();
                account.domain = ea.domain;
                // The keyboard is hidden before switching cards because the server field is about
                // to disappear.
                InputMethodManager mgr = (InputMethodManager) getSystemService(
                                             INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(serverEdit.getWindowToken(), 0);
                setStage(5);
                // setStage(5) runs first because applyTestResult ignores any call made outside
                // stage 5.
                startConnectionTest(ea);
                return;
            }

            // Template-based setup --> Login
            String[] domains = splitServerTemplate(accountTemplates[templateIndex]);
            extraSuffix = extractDomainSuffix(accountTemplates[templateIndex].server);
            String testDomain = null;
            if(domains != null) {
                // Have a list of domain suffixes, select one
                testDomain = (String) serverSpinner.getSelectedItem();
            } else if(extraSuffix != null) {
                 ea = parseServerAddress(subdomainEdit.getText().toString(), extraSuffix);
                 if(ea == null) {
                     return;
                 }
                 testDomain = ea.domain;
            }

            account = createAccountFromTemplate();
            if(testDomain != null) {
                account.domain = testDomain;
            }

            // Apply additional parameters
            Settings.AccountTemplate t = accountTemplates[templateIndex];
            int options = t.options;

            // Option bit 1 shows the TLS checkbox, and its state chooses between two sets of
            // transport and media security values; bit 4 also sets transportSecurity when TLS is
            // checked. Bit 2 is applied afterwards and sets mediaSecurity from the SRTP checkbox,
            // so with both bits set the SRTP box decides mediaSecurity.
            if((options & 1) != 0) {
                if(tlsCheck.isChecked()) {
                    account.defaultTransport = 2;
                    account.mediaSecurity = 1;
                    if((options & 4) != 0) {
                        account.transportSecurity = 1;
                    }
                } else {
                    account.defaultTransport = 1;
                    account.mediaSecurity = 2;
                }
            }
            if((options & 2) != 0) {
                account.mediaSecurity =
                    srtpCheck.isChecked()? 1: 2;
            }
            break;

        case 4:
            // The camera is released before leaving the capture card, then control continues like
            // stage 5.
            stopCamera();
            /* FALLTHROUGH */

        case 5:
            // Continue anyway
            break;

        case 6:
            saveAccountAndFinish();
            return;

        default:
            return;
        }
        // Only cases 3, 4 and 5 reach this point; every other path has returned.
        setStage(6);
    }

    /**
     * Completes the account by copying the form credentials in last. For an add-account caller the
     * account goes back in the 'object' extra; otherwise it is appended to the freshly loaded
     * account list and the main screen is opened.
     */
    private void saveAccountAndFinish()
    {
        stage = 7; // Prevent UI overriding user data

        // Store form data into SIPAccount record
        copyFormToAccount(account);

        // Save account
        if(addingAccount) {
            Intent intent = new Intent();
            intent.putExtra("object", account);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            AccountManager mgr;

            // loadAccounts runs before accountManager is read, so appendAccount works on the list
            // as loaded.
            app.loadAccounts();
            mgr = app.accountManager;
            PrefsActivityAccountList.appendAccount(mgr, account);
            finish();
            openMainAndFinish();
        }
    }

    /**
     * Shows only the card whose index equals stage and sets every other card to GONE; -1, used for
     * the tour, hides them all.
     */
    private void showStage(int stage)
    {
        for(int i = 0; i < stageViews.length; ++i) {
            stageViews[i].setVisibility(i == stage? View.VISIBLE: View.GONE);
        }
    }

    /**
     * Returns the first quirk whose pattern matches the domain after the domain is lowercased. A
     * pattern starting with '*' matches by suffix, so '*.net' matches both 'pbx.net' and
     * 'a.pbx.net'. Any other pattern must equal the lowercased domain, so it only matches if
     * stored in lowercase. Null entries and null patterns are skipped, and array order decides
     * when several patterns match.
     */
    private int findQuirkIndex(String domain)
    {
        int index;

        if(accountQuirks == null || domain == null) {
            return -1;
        }
        domain = domain.toLowerCase(Locale.ROOT);
        for(index = 0; index < accountQuirks.length; ++index) {
            Settings.AccountQuirk q = accountQuirks[index];
            if(q == null || q.domain == null) {
                continue;
            }
            if(q.domain.charAt(0) == '*') {
                if(domain.endsWith(q.domain.substring(1))) {
                    return index;
                }
            } else if(q.domain.equals(domain)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Builds a fresh account from the asset section of the selected template between its startPos
     * and endPos.
     */
    private AccountManager.SIPAccount createAccountFromTemplate()
    {
        return Settings.buildAccount(getResources().getAssets(),
                                     accountTemplates[templateIndex].startPos,
                                     accountTemplates[templateIndex].endPos);
    }

    /**
     * The user name is trimmed but the password is kept as typed, matching the check in
     * updateNextButton, and is converted with toAccountRef before it is stored.
     */
    private void copyFormToAccount(AccountManager.SIPAccount acct)
    {
        // Copy credentials from form to SIPAccount structure
        acct.user = loginEdit.getText().toString().trim();
        acct.authPasswordEx = AccountManager.toAccountRef(passwordEdit.getText().toString());
    }

    /**
     * From API level 30 the image picker opens without asking. Below that it first needs the
     * storage permission, and onRequestPermissionsResult continues with pickImage when request
     * 2048 is granted.
     */
    private void onFileLoadClickedHandler()
    {
        if(Build.VERSION.SDK_INT >= 30 ||
                PermissionUtils.hasPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pickImage();
        } else {
            PermissionUtils.requestPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                2048);
        }
    }

    /**
     * Returns early when apertureView has not been resolved yet.
     */
    private void updateAperture()
    {
        if(apertureView == null) {
            return;
        }
        apertureView.setAperture(previewLeft, previewTop, previewRight,
                                 previewBottom);
    }

    /**
     * Returns the part after a leading '*', e.g. '*.net' gives '.net'. A lone '*', a value without
     * '*', and null all give null, which callers take to mean that no subdomain is needed.
     */
    private static String extractDomainSuffix(String value)
    {
        if(value == null) {
            return null;
        }
        return value.length() > 1 && value.charAt(0) == '*'? value.substring(1): null;
    }

    private void applyTemplateUi()
    {
        // Reset layout
        String[] domains = splitServerTemplate(accountTemplates[templateIndex]);
        int options = accountTemplates[templateIndex].options;
        boolean useTls = (options & 1) != 0;
        boolean useSrtp = (options & 2) != 0;
        String extraSuffix = extractDomainSuffix(accountTemplates[templateIndex].server);

        websiteIsGuessed = false;
        ((TextView) findViewById(R.id.textViewLayTemplateCaption)).setText(
            String.format(getString(R.string.onboardingLoginAccountTemplate),
                                             accountTemplates[templateIndex].name));
        //
        // Fill out UI
        //
        boolean visible = useTls || useSrtp || domains != null || extraSuffix != null;
        ((TextView) findViewById(R.id.textViewInfo)).setText(
                R.string.onboardingLoginAccountTemplateInfo);
        TextView infoSite = (TextView) findViewById(R.id.textViewInfoSite);
        String site = accountTemplates[templateIndex].website;
        if(site == null || site.isEmpty()) {
            site = "www." + (domains != null? domains[0]: extraSuffix != null? extraSuffix.substring(1):
                    accountTemplates[templateIndex].server);
            websiteIsGuessed = true;
        }
        infoSite.setText(Html.fromHtml(getString(
            R.string.onboardingLoginAccountTemplateInfoSite, site)));

        // The hint shows the accepted form, e.g. '*.net'.
        if(extraSuffix != null && !extraSuffix.isEmpty()) {
            subdomainEdit.setHint('*' + extraSuffix);
        }
        if(visible) {
            spinnerCommentText.setVisibility(domains != null? View.VISIBLE: View.GONE);
            serverSpinner.setVisibility(domains != null? View.VISIBLE: View.GONE);
            tlsCheck.setVisibility(useTls? View.VISIBLE: View.GONE);
            srtpCheck.setVisibility(useSrtp? View.VISIBLE: View.GONE);
            subdomainEdit.setVisibility(extraSuffix != null? View.VISIBLE: View.GONE);
            commentText.setVisibility(extraSuffix != null? View.VISIBLE: View.GONE);

            if(domains != null) {
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
                    OnboardingActivity.this,
                    R.layout.support_simple_spinner_dropdown_item,
                    domains);

                serverSpinner.setAdapter(adapter);
                serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView parent, View view, int pos, long id)
                    {
                        if(websiteIsGuessed) {
                            String site = "www." + serverSpinner.getAdapter().getItem(pos);
                            TextView infoSite = (TextView) findViewById(R.id.textViewInfoSite);
                            infoSite.setText(Html.fromHtml(getString(
                                R.string.onboardingLoginAccountTemplateInfoSite, site)));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView parent)
                    {
                    }
                });
            }
        } else {
            spinnerCommentText.setVisibility(View.GONE);
            serverSpinner.setVisibility(View.GONE);
            tlsCheck.setVisibility(View.GONE);
            srtpCheck.setVisibility(View.GONE);
            subdomainEdit.setVisibility(View.GONE);
            commentText.setVisibility(View.GONE);
        }
    }

    /**
     * Lists every template in a dialog. Tapping one selects it through selectTemplate and closes
     * the dialog, while Cancel resets loginMethod. The click listener is attached after show() and
     * captures dlg so it can close that dialog.
     */
    private void showProviderPicker()
    {
        TemplateAdapter adapter = new TemplateAdapter(this,
                                      new ArrayList<>(Arrays.asList(accountTemplates)));
        AlertDialog dlg;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ListView lv = new ListView(this);

        lv.setAdapter(adapter);
        lv.setDividerHeight(0);
        builder.setView(lv);
        builder.setTitle(R.string.onboardingLoginAccountProviderListSelect);
        builder.setNegativeButton(R.string.btnCancel, (DialogInterface d, int which) -> onLoginMethodCancelled(d, which));
        dlg = builder.create();
        dlg.show();
        lv.setOnItemClickListener((AdapterView<?> parent, View view, int itemIndex, long id) -> onTemplateItemClicked(dlg, parent, view, itemIndex, id));
    }

    /**
     * Order matters: the template card has to be built before goNext, which at stage 2 moves to
     * stage 3 and shows it.
     */
    private void selectTemplate(int index)
    {
        templateIndex = index;
        applyTemplateUi();
        goNext();
    }

    /**
     * Enables the primary button only when both the server requirement and the credential
     * requirement hold, and dims it to 0.7 alpha otherwise. QR logins need no server; manual
     * logins need a non-blank server; a template with a '*' suffix needs a non-blank subdomain.
     * Credentials are checked only at stage 6 and are skipped when the QR code carried them
     * (qrScanResult 2). For example, at stage 6 with login 'user1' and an empty password the
     * button stays disabled. For a QR login with result 0 the button is hidden.
     */
    private void updateNextButton()
    {
        boolean enabled, step, credentials;
        String login;

        step = loginMethod == 3; // QR code
        if(!step) {
            if(loginMethod == 1) {
                // Manual option requires server
                step = !serverEdit.getText().toString().trim().isEmpty();
            } else {
                // Template with domain suffix requires subdomain
                step = extractDomainSuffix(accountTemplates[templateIndex].server) == null
                       || !subdomainEdit.getText().toString().trim().isEmpty();
            }
        }
        credentials = loginMethod == 3 && qrScanResult == 2;
        if(!credentials) {
            // Credentials are required on the login stage
            login = loginEdit.getText().toString().trim();
            /* NOTE: do not trim password */
            credentials = stage != 6 || (!login.isEmpty() &&
                          !passwordEdit.getText().toString().isEmpty());
        }
        enabled = step && credentials;
        primaryButton.setAlpha(enabled? 1 : 0.7f);
        primaryButton.setEnabled(enabled);
        primaryButton.setVisibility(loginMethod == 3 &&
                                    qrScanResult == 0? View.INVISIBLE:
                                                       View.VISIBLE);
    }

    /**
     * Empties both fields so the login card starts blank when reached again, unless
     * fillAccountFields refills it from the account.
     */
    private void clearCredentials()
    {
        loginEdit.setText(null);
        passwordEdit.setText(null);
    }

    /**
     * Portrait screens use the full width minus 40 dp, landscape screens two thirds of the width.
     * For example, 1080x1920 at density 3 gives 1080 - 120 = 960, and 1920x1080 gives 1280. The
     * method is static so PageFragment can size its cards the same way.
     */
    private static int computeCardWidth(Activity activity)
    {
        Point size = ThemeAttrResolver.getScreenSize(activity.getWindowManager());
        float density = activity.getResources().getDisplayMetrics().density;
        int cardWidth;

        if(size.x < size.y) {
            cardWidth = size.x - (int) (density * 40);
        } else {
            cardWidth = size.x * 2 / 3;
        }
        return cardWidth;
    }

    /**
     * Copies the typed credentials in first so the settings screen edits the account as currently
     * entered. The edited account comes back in onActivityResult under request 1025.
     */
    private void openAccountPrefs()
    {
        Intent prefs;

        copyFormToAccount(account);
        prefs = new Intent(getApplicationContext(), PrefsActivitySimple.class);
        prefs.putExtra("layoutId", R.layout.prefs_account);
        prefs.putExtra("title", getString(R.string.prefAccountNew));
        prefs.putExtra("object", account);
        prefs.putExtra("options", 1);

        startActivityForResult(prefs, 1025);
    }

    /**
     * The message depends on whether the caller is adding an account. Yes leaves through
     * finishOnboarding; No only closes the dialog.
     */
    private void confirmExit()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(addingAccount? R.string.msgConfirmCancelAccountCreation:
                                          R.string.msgConfirmSkipAccountCreation)
            .setTitle(R.string.titleConfirm)
            .setPositiveButton(R.string.btnYes, (dialog, which) -> onConfirmExit(dialog, which))
            .setNegativeButton(R.string.btnNo, null)
            .show();
    }

    /**
     * Returns null unless the template server contains '|'. Otherwise the part before an optional
     * '+' is split on '|', and the part after '+' is appended to each entry. For example,
     * 'a|b+.net' gives ['a.net', 'b.net'] and 'a|b' gives ['a', 'b']. Adjacent separators produce
     * empty entries, so 'a||b' gives ['a', '', 'b'].
     */
    private String[] splitServerTemplate(Settings.AccountTemplate t)
    {
        String server2 = null;
        int separator = t.server.indexOf('|');
        if(separator < 0) {
            return null;
        }

        String server = t.server;
        separator = server.indexOf('+');
        if(separator >= 0) {
            server2 = server.substring(separator + 1);
            server = server.substring(0, separator);
        }

        ArrayList list = new ArrayList();
        int pos, start;
        start = 0;
        pos = server.indexOf('|');
        list.add(server.substring(0, pos));
        start = pos + 1;
        do {
            pos = server.indexOf('|', start);
            if(pos < 0) {
                list.add(server.substring(start));
                break;
            }
            list.add(server.substring(start, pos));
            start = pos + 1;
        } while(true);

        String[] servers = new String[list.size()];

        list.toArray(servers);
        if(server2 != null) {
            int i;
            for(i = 0; i < servers.length; ++i) {
                servers[i] += server2;
            }
        }
        return servers;
    }

    /**
     * Replaces the preview and aperture with the error panel. Only a permission denial shows the
     * grant button, which requests the camera permission again.
     */
    private void showCameraError(boolean denied)
    {
        videoView.setVisibility(View.GONE);
        stageViews[4].findViewById(R.id.apertureView).setVisibility(
            View.GONE);
        View lay = stageViews[4].findViewById(
                       R.id.cameraDisabledLayout);

        lay.setVisibility(View.VISIBLE);
        ((TextView) lay.findViewById(R.id.cameraErrorText))
            .setText(denied? R.string.scannerNoCameraPerm:
                             R.string.scannerCameraError);
        if(denied) {
            lay.findViewById(R.id.btnGrantPerm).setVisibility(View.VISIBLE);
        } else {
            lay.findViewById(R.id.btnGrantPerm).setVisibility(View.GONE);
        }
    }

    /**
     * Copies the connection test's findings into the account, but only at stage 5, so a result
     * that arrives after going back is ignored. On success the domain and transport come from the
     * tester. A non-zero proxy port sets the proxy mode and sets the address to domain:port, e.g.
     * 'pbx.net:5080', whether or not the test succeeded. Success then configures STUN, clears the
     * extensions the quirk lists and moves to stage 6; failure shows the failure text and the
     * continue-anyway button.
     */
    void applyTestResult()
    {
        ConnectionTester tester;

        if(stage != 5) {
            return;
        }
        tester = app.getConnectionTester();
        if(tester.isSuccess()) {
            account.domain = tester.getDomain();
            account.defaultTransport = tester.getTransport();
        }

        int proxyPort = tester.getProxyPort();
        if(proxyPort != 0) {
            account.proxyMode = 2;
            account.proxyAddress = account.domain + ":" + proxyPort;
        }

        if(tester.isSuccess()) {
            // Test finished successfully
            String stun = tester.getStunServer();

            if(stun != null) {
                account.requirePublicAddress = true;
                account.useStun = true;
                account.useTurn = false;
                account.stunServer = stun;
                account.stunDefaultServer = tester.getStunDefaultServer();
            } else {
                account.requirePublicAddress = false;
                account.useStun = false;
                account.useTurn = false;
            }

            // Apply quirk extension mask after test
            if(accountQuirks != null && quirkIndex != -1) {
                // Each set bit in the quirk's disableExt turns off one extension flag; clear bits
                // leave the account's value untouched.
                int disableExt = accountQuirks[quirkIndex].disableExt;

                if((disableExt & 1) != 0) {
                    account.ext100Rel = false;
                }
                if((disableExt & 0x10) != 0) {
                    account.extTimer = false;
                }
                if((disableExt & 0x100) != 0) {
                    account.extGRUU = false;
                }
                if((disableExt & 0x200) != 0) {
                    account.extOutbound = false;
                }
            }
            setStage(6);
        } else {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.testingStatus)).setText(
                R.string.onboardingTestingFailure);
            continueAnywayButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when no session is running, so onStop and goBack can call it at any time.
     * Otherwise it shuts the session down and hides the preview.
     */
    void stopCamera()
    {
        if(cameraSession == null) {
            return;
        }
        cameraSession.shutdown();
        cameraSession = null;
        videoView.setVisibility(View.GONE);
    }

    /**
     * Does nothing when a session already runs. A failed initialize or startPreview drops the
     * session and shows the generic camera error. An existing surface is attached now; otherwise
     * surfaceReady attaches one once the VideoView reports it.
     */
    void startCamera()
    {
        if(cameraSession != null) {
            return;
        }
        findViewById(R.id.cameraDisabledLayout).
             setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        findViewById(R.id.apertureView).setVisibility(
            View.VISIBLE);
        cameraSession = new ScanCameraSession();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        cameraSession.setCameraIds(textureNames);
        // Any non-zero return from initialize counts as failure, and the session is discarded
        // before start() has been called.
        if(cameraSession.initialize(OnboardingActivity.this, 0,
                                    metrics.widthPixels,
                                    metrics.heightPixels, 30) != 0) {
            cameraSession = null;
            showCameraError(false);
            return;
        }
        cameraSession.start();
        if(surfaceTexture != null) {
            cameraSession.setPreviewTexture(surfaceTexture);
        }
        if(!cameraSession.startPreview()) {
            stopCamera();
            showCameraError(false);
            return;
        }
    }

    private void onConfirmExit(DialogInterface dlg, int which)
    {
        finishOnboarding();
    }

    /**
     * Returns null once every counted instance has been destroyed.
     */
    static OnboardingActivity getInstance()
    {
        return instance;
    }

    private void onLoadFileClicked(View view)
    {
        onFileLoadClickedHandler();
    }

    /**
     * Opens the gallery picker under request 1028; if no app can handle it, a message is shown
     * instead.
     */
    private void pickImage()
    {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(intent, 1028);
        } catch(ActivityNotFoundException e) {
            app.showMessage(instance, R.string.msgNoAppForAction, false);
        }
    }

    /**
     * Decodes a QR code from a picked image and reports through scanHandler: message 1 with the
     * text when a code was found, message 2 when none was. A scanner error is only logged.
     */
    private void scanBitmap(Bitmap bmp)
    {
        // Run recognition
        Scanner.ScanResult f = Scanner.processBitmap(bmp);

        if(f.error != 0) {
            Log.e("OnboardingActivity", "processBitmap error: " + f.error);
        } else {
            scanHandler.sendMessage(Message.obtain(scanHandler,
                                                   f.text != null? 1: 2,
                                                   f.text));
        }
    }

    /**
     * Wires both the text button and the image button of a QR layout to the same listener, and
     * returns without doing anything when the layout is absent.
     */
    private void setupQrButton(int layoutId, View.OnClickListener listener)
    {
        View lay = (LinearLayout) findViewById(layoutId);
        Button qr;

        if(lay == null) {
            // Layout may be missing
            return;
        }
        qr = (Button) lay.findViewById(R.id.btnQRCode);
        qr.setOnClickListener(listener);

        ImageButton imgQr = (ImageButton) lay.findViewById(R.id.btnQRCodeImg);
        imgQr.setBackgroundDrawable(PhoneApplication.getHighlightDrawable(this,
                                                                     R.attr.colorControlHighlight));
        imgQr.setOnClickListener(listener);
    }

    /**
     * Stores the stage and redraws the card and buttons for it. Stages 3 and 6 end with
     * updateNextButton because their primary button depends on form contents. Stage 4 starts the
     * camera or shows the permission error. A value with no case, such as 7, only stores the
     * stage.
     */
    private void setStage(int newStage)
    {
        stage = newStage;

        switch(newStage) {
        case 0:
            showStage(0);
            secondaryButton.setVisibility(View.INVISIBLE);
            primaryButton.setVisibility(View.VISIBLE);
            break;

        case 1:
            showStage(-1);
            pager.setVisibility(View.VISIBLE);
            dotLayout.setVisibility(View.VISIBLE);
            // Restores the tour buttons for the current page: on the last page (2) only the
            // primary button shows, on the others skip and next show.
            secondaryButton.setVisibility(demoPage == 2? View.INVISIBLE: View.VISIBLE);
            primaryButton.setVisibility(demoPage == 2? View.VISIBLE: View.INVISIBLE);
            nextButton.setVisibility(demoPage == 2? View.INVISIBLE: View.VISIBLE);
            break;

        case 2:
            showStage(1);
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(addingAccount?
                                    R.string.btnCancel:
                                    R.string.onboardingSkip);
            primaryButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            break;

        case 3:
            // Manual login shows the manual server card; any other method shows the template card.
            showStage(loginMethod == 1? 2: 3);
            if(loginMethod == 1 && needsInputTypeFix) {
                // Set more suitable type in case of bad keyboard defaults
                applyKeyboardFix();
            }

            if(!addingAccount) {
                pager.setVisibility(View.INVISIBLE);
                dotLayout.setVisibility(View.INVISIBLE);
            }
            secondaryButton.setVisibility(View.VISIBLE);
            findViewById(R.id.qrCodeProvider).setVisibility(View.GONE);
            secondaryButton.setText(R.string.onboardingBack);
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setText(R.string.onboardingNext);
            nextButton.setVisibility(View.INVISIBLE);
            updateNextButton();
            break;

        case 4:
            showStage(4);
            secondaryButton.setText(R.string.onboardingBack);
            secondaryButton.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            if(PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
                startCamera();
            } else {
                showCameraError(true);
            }
            break;

        case 5:
            showStage(5);
            if(!addingAccount) {
                pager.setVisibility(View.INVISIBLE);
                dotLayout.setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.testingStatus)).setText(
                R.string.onboardingTestingProgress);
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(R.string.onboardingBack);
            primaryButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            continueAnywayButton.setVisibility(View.GONE);
            break;

        case 6:
            showStage(6);
            if(!addingAccount) {
                pager.setVisibility(View.INVISIBLE);
                dotLayout.setVisibility(View.INVISIBLE);
            }
            ((TextView) stageViews[6].findViewById(R.id.textViewCaption)).setText(
                loginMethod != 3? R.string.onboardingLoginAccountCredentials:
                    (qrScanResult == 0? R.string.onboardingLoginAccountQRCodeCaption2:
                         R.string.onboardingLoginAccountQRCodeCaption));
            // For QR logins the decoded line shows the bad-code text for result 0. Otherwise it
            // shows the domain, prefixed with 'user@' when the code carried credentials, and the
            // account is copied into the login fields.
            TextView tv = (TextView) stageViews[6].findViewById(R.id.textViewQRDecoded);
            tv.setVisibility(loginMethod == 3? View.VISIBLE: View.GONE);
            if(qrScanResult == 0) {
                tv.setText(R.string.scannerBadCode);
            } else if(account.domain != null) {
                String domain = account.domain;
                if(qrScanResult == 2) {
                    // Have user data and domain
                    domain = account.user + "@" + domain;
                }
                tv.setText(Html.fromHtml(getString(
                               (qrScanResult == 2? R.string.onboardingLoginAccountQRCodeDecoded:
                                    R.string.onboardingLoginAccountQRCodeDecoded2),
                               domain)));
                // Fill account info
                fillAccountFields(account);
            }

            // Hide edit boxes if they are not needed
            int visibility = loginMethod != 3 || qrScanResult == 1?
                                 View.VISIBLE: View.GONE;
            // Login, password and SIP options are hidden only for QR results 0 and 2, a bad code
            // or a code with complete credentials; result 1 leaves them visible so the user types
            // the credentials.
            stageViews[6].findViewById(R.id.layEditLogin).setVisibility(visibility);
            stageViews[6].findViewById(R.id.layEditPassword).setVisibility(visibility);
            sipOptionsLayout.setVisibility(visibility);

            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(R.string.onboardingBack);
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setText(R.string.onboardingFinish);
            nextButton.setVisibility(View.INVISIBLE);
            updateNextButton();
            break;
        }
    }

    /**
     * Unless the launch mode is 2, it resets the launch mode and starts the app's services before
     * opening the main screen. It does not finish the activity; callers call finish() themselves.
     */
    private void openMainAndFinish()
    {
        if(PhoneApplication.getLaunchMode() != 2) {
            PhoneApplication.resetLaunchMode();
            app.startServices();
        }
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Handles the two launched activities. Request 1028 returns a picked image, which is decoded
     * into a bitmap, scanned and recycled right after the scan. Any other request reads an
     * 'object' extra, and only 1025, the account settings screen, uses it to replace the account.
     * Cancelled results and missing data are ignored.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data)
    {
        if(res == RESULT_OK && data != null) {
            if(req == 1028) {
                Uri imageUri = data.getData();
                Bitmap bmp;

                if(imageUri == null) {
                    // Cannot read image
                    return;
                }
                try {
                    bmp = MediaStore.Images.Media.getBitmap(getContentResolver(),
                                                            imageUri);
                } catch(Exception e) {
                    // No access to file
                    app.showMessage(this, R.string.scannerBadImage, true);
                    return;
                }

                if(bmp == null) {
                    return;
                }
                scanBitmap(bmp);
                bmp.recycle();
            } else {
                Serializable e = data.getSerializableExtra("object");
                if(e == null) {
                    return;
                }
                if(req == 1025) {
                    // Back from account settings
                    account = (AccountManager.SIPAccount) e;
                    fillAccountFields(account);
                }
            }
        }
    }

    /**
     * Splits 'host[:port]' into domain and port, validates both, and on the first problem shows an
     * error dialog and returns null. 'pbx:5070' gives domain 'pbx' and port 5070. 'a:b:c', a port
     * outside 0..65535, a non-numeric port or an empty host all give the bad-port message. Without
     * a colon the suffix is appended only when the host has no dot, so 'pbx' with suffix '.net'
     * becomes 'pbx.net'. With a suffix the final domain must end with it, so 'pbx:5070' fails that
     * check. Port stays 0 when none is typed.
     */
    ServerAddress parseServerAddress(String server, String extraSuffix)
    {
        String domain, err = null;
        int port = 0;

        int colon = server.indexOf(':');

        if(colon != -1) {
            if(server.indexOf(':', colon + 1) == -1) {
                // Address with port number
                String portStr = server.substring(colon + 1).trim();
                try {
                    port = Integer.parseInt(portStr);
                    if(port < 0 || port > 65535) {
                        err = getString(R.string.msgSettingsBadPort);
                    }
                } catch(NumberFormatException e) {
                    err = getString(R.string.msgSettingsBadPort);
                }
            } else {
                err = getString(R.string.msgSettingsBadPort);
            }
            domain = server.substring(0, colon).trim();
            if(domain.isEmpty()) {
                err = getString(R.string.msgSettingsBadPort);
            }
        } else {
            // No port number
            domain = server.trim();
            if(extraSuffix != null && domain.indexOf('.') == -1) {
                domain += extraSuffix;
            }
        }

        if(err == null) {
            if(domain.isEmpty()) {
                err = getString(R.string.msgSettingsEmptyDomain);
            } else if(!PrefsFragmentAccount.isValidDomain(domain)) {
                err = getString(R.string.msgSettingsBadDomain);
            } else if(extraSuffix != null && !domain.endsWith(extraSuffix)) {
                err = getString(R.string.msgSettingsBadDomainSuffix, extraSuffix);
            }
        }

        if(err != null) {
            // There is a error, notify user and stop
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(err)
                .setTitle(R.string.titleBadData)
                .setPositiveButton(R.string.btnOk, null);
            builder.create().show();
            return null;
        }

        ServerAddress result = new ServerAddress();
        result.domain = domain;
        result.port = port;
        return result;
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    /**
     * On a normal launch it first checks for existing accounts; if there are any, it starts
     * services, opens the main screen and finishes without building this UI. Otherwise it locks
     * phones to portrait, resolves the views, loads templates and quirks, and wires the listeners.
     * The tour pager is set up only for first-run launches, and the first stage is 0 there and 2
     * for add-account. A saved bundle replaces the initial stage through restoreState, which runs
     * only after every view is resolved.
     */
    @Override
    public void onCreate(Bundle sis)
    {
        super.onCreate(sis);

        app = (PhoneApplication) getApplication();

        // Counted before the early return so the decrement in onDestroy stays balanced when the
        // activity finishes right away.
        ++activeCount;
        instance = this;

        addingAccount = "add_account".equals(getIntent().getAction());
        if(!addingAccount) {
            // Open app if user has accounts already
            app.loadAccounts();
            if(app.accountManager.accounts.length != 0) {
                if(PhoneApplication.getLaunchMode() != 2) {
                    PhoneApplication.resetLaunchMode();
                    app.startServices();
                }
                MainActivity.startMainActivity(this, false);
                finish();
                return;
            }
        }

        if(!ThemeAttrResolver.isTabletScreen(getApplicationContext())) {
            // Lock orientation on small screens
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setTheme(app.getThemeResId());
        setContentView(R.layout.onboarding);
        int cardWidth = computeCardWidth(this);

        // Set here so the keyboard check on the manual card runs once per created activity.
        needsInputTypeFix = true;
        /* Resolve UI stuff */
        for(int i = 0; i < stageViews.length; ++i) {
            stageViews[i] = (ViewGroup) findViewById(stageLayoutIds[i]);
            // Only the first card starts visible. The capture card (index 4) keeps its
            // layout-defined width; every other card gets the computed card width.
            if(i != 0) {
                stageViews[i].setVisibility(View.GONE); // First is default
            }
            if(i != 4) {
                ViewGroup.LayoutParams params;
                params = stageViews[i].getLayoutParams();
                params.width = cardWidth;
                stageViews[i].setLayoutParams(params);
            }
        }
        secondaryButton = (Button) findViewById(R.id.btnSkip);
        secondaryButton.setText(addingAccount?
                                R.string.btnCancel: R.string.onboardingSkip);
        primaryButton = (Button) findViewById(R.id.btnFinish);
        primaryButton.setText(R.string.onboardingNext);
        nextButton = (ImageButton) findViewById(R.id.btnNext);

        /* Setup login screen */
        Button l = (Button) findViewById(R.id.btnManualMode);
        l.setOnClickListener((View v) -> onManualModeClicked(v));
        l = (Button) findViewById(R.id.btnProviderList);
        l.setOnClickListener((View v) -> onProviderListClicked(v));
        setupQrButton(R.id.qrCodeMain, (View v) -> onQrCodeClicked(v));

        // One watcher serves all four text fields, so any edit recomputes the primary button
        // state.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s)
            {
                updateNextButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
            }
        };

        // Init manual setup screen
        TextView tv = (TextView) findViewById(R.id.tvLoginMethodCaption);
        tv.setText(addingAccount? R.string.onboardingLoginMethod2:
                                  R.string.onboardingLoginMethod);
        serverEdit = (EditText) findViewById(R.id.editServer);
        serverEdit.addTextChangedListener(watcher);
        // Init template screen
        AssetManager assets = getResources().getAssets();
        accountTemplates = Settings.loadTemplates(assets);
        accountQuirks = Settings.loadQuirks(assets);
        serverSpinner = (Spinner) findViewById(R.id.spinnerServer);
        tlsCheck = (CheckBox) findViewById(R.id.checkTLS);
        srtpCheck = (CheckBox) findViewById(R.id.checkSRTP);
        subdomainEdit = (EditText) findViewById(R.id.editServer2);
        subdomainEdit.addTextChangedListener(watcher);
        spinnerCommentText = (TextView) findViewById(R.id.textViewCommentSpinner);
        commentText = (TextView) findViewById(R.id.textViewComment);
        // Init camera preview
        ViewGroup cameraScreen = (ViewGroup) stageViews[4].findViewById(
                                                 R.id.captureFrameLayout);
        // Both layout listeners feed updateAperture: this one records the frame bounds, and the
        // load button's listener records the inset subtracted from the bottom.
        cameraScreen.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> onPreviewLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        videoView = (VideoView) stageViews[4].findViewById(R.id.videoView);
        videoView.setSurfaceNotify(OnboardingActivity.this);
        Button loadBtn;
        loadBtn = (Button) cameraScreen.findViewById(R.id.btnLoadFile);
        loadBtn.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> onLoadButtonLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        loadBtn.setOnClickListener((View v) -> onLoadFileClicked(v));
        apertureView = (ApertureView) stageViews[4].findViewById(R.id.apertureView);
        cameraScreen.findViewById(R.id.btnGrantPerm).setOnClickListener((View v) -> onGrantCameraClicked(v));

        loginEdit = (EditText) findViewById(R.id.editLogin);
        loginEdit.setHint(R.string.appLoginUser);
        loginEdit.addTextChangedListener(watcher);
        passwordEdit = (EditText) findViewById(R.id.editPassword);
        passwordEdit.setHint(R.string.appLoginPassword);
        passwordEdit.addTextChangedListener(watcher);

        continueAnywayButton = (Button) findViewById(R.id.btnContinueAnyway);
        continueAnywayButton.setOnClickListener((View v) -> onContinueAnywayClicked(v));

        sipOptionsLayout = (LinearLayout) findViewById(R.id.laySIPOptions);
        sipOptionsLayout.findViewById(R.id.btnSIPOptions).setOnClickListener((View v) -> onSipOptionsClicked(v));

        ImageButton sipOptButton;
        sipOptButton = (ImageButton) sipOptionsLayout.findViewById(
                                     R.id.btnSIPOptionsImg);
        sipOptButton.setBackgroundDrawable(PhoneApplication.getHighlightDrawable(this,
                                       R.attr.colorControlHighlight));
        sipOptButton.setOnClickListener((View v) -> onSipOptionsClicked(v));

        secondaryButton.setOnClickListener((View v) -> onSkipClicked(v));
        primaryButton.setOnClickListener((View v) -> onFinishClicked(v));

        dotLayout = (ViewGroup) findViewById(R.id.dotLayout);
        pager = (ViewPager) findViewById(R.id.pager);

        int initialStage = 0;
        if(!addingAccount) {
            dotLayout.setVisibility(View.INVISIBLE);
            Button btn = (Button) findViewById(R.id.btnStartTour);
            btn.setOnClickListener((View v) -> onStartTourClicked(v));

            pager.setAdapter(new PagePagerAdapter(getSupportFragmentManager()));
            pager.setCurrentItem(demoPage);
            updatePageDots(demoPage);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels)
                {
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                }

                @Override
                public void onPageSelected(int position)
                {
                    // demoPage is assigned inside the call so swipes and the next button keep it
                    // in sync. Reaching the last page swaps skip and next for the primary button.
                    updatePageDots(demoPage = position);
                    boolean finished = demoPage == 2;
                    secondaryButton.setVisibility(finished? View.INVISIBLE: View.VISIBLE);
                    nextButton.setVisibility(finished? View.INVISIBLE: View.VISIBLE);
                    primaryButton.setVisibility(finished? View.VISIBLE: View.INVISIBLE);
                }
            });
            nextButton.setOnClickListener((View v) -> onNextClicked(v));
            initialStage = 0;
        } else {
            initialStage = 2;
        }

        // State restore
        if(sis != null) {
            restoreState(sis);
        } else {
            // Activity is created first time
            setStage(initialStage);
        }
    }

    /**
     * Clears instance only when no counted instance remains, then frees the scanner's memory.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(--activeCount == 0) {
            instance = null;
        }
        Scanner.freeMemory();
    }

    /**
     * Only the first permission's result is checked. 2050 is the camera request from the grant
     * button, and 2048 the storage request made before picking an image. A denial does nothing, so
     * the error panel stays shown.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results)
    {
        if(results.length == 0) {
            return;
        }
        if(results[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        switch(request) {
            case 2050:
                startCamera();
                break;

            case 2048:
                pickImage();
                break;

            default:
                break;
        }
    }

    /**
     * Writes the keys that restoreState reads back. Template keys are written only past stage 2,
     * and user, password and the serialized account only at stage 6, so other stages rebuild the
     * account instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("stage", stage);
        if(stage == 1) {
            outState.putInt("demoPage", demoPage);
        }
        outState.putInt("template", templateIndex);
        outState.putInt("quirk", quirkIndex);
        outState.putInt("method", loginMethod);
        if(loginMethod == 3 && stage == 6) {
            outState.putInt("qrScanRes", qrScanResult);
        }
        if(loginMethod == 1) {
            // Manual config
            outState.putString("server", serverEdit.getText().toString());
        } else if(loginMethod == 2 && stage != 2) {
            // Store provider list template
            outState.putString("server", subdomainEdit.getText().toString());
            outState.putInt("domainIndex", serverSpinner.getSelectedItemPosition());
            outState.putBoolean("tls", tlsCheck.isChecked());
            outState.putBoolean("srtp", srtpCheck.isChecked());
        }
        if(stage == 6) {
            // Store final account
            outState.putString("user", loginEdit.getText().toString());
            outState.putString("password", passwordEdit.getText().toString());
            outState.putSerializable("account", account);
        }
    }

    /**
     * Restarts the camera when returning to the capture card, because onStop releases any running
     * session.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if(stage == 4) {
            // Camera screen
            if(PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
                startCamera();
            } else {
                showCameraError(true);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        stopCamera();
    }

   /**
    * Reads the default input method id, keeps the part before any '/', and compares it with
    * knownKeyboards. On a match the server field gets an input type that requests no suggestions
    * and visible-password text. The flag is cleared whether or not a keyboard matched.
    */
   private void applyKeyboardFix()
   {
        // NOTE: this code is executed once
        String defKbd = android.provider.Settings.Secure.getString(
                            getContentResolver(),
                            android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
        if(defKbd == null) {
            return;
        }
        int slashPos = defKbd.indexOf('/');
        if(slashPos != -1) {
            // Cut off IME activity component
            defKbd = defKbd.substring(0, slashPos);
        }

        boolean found = false;
        for(String name: knownKeyboards) {
            if(defKbd.equals(name)) {
                // Found matching keyboard
                found = true;
                break;
            }
        }

        needsInputTypeFix = false; // Do not try again
        if(found && serverEdit != null) {
            // Set input type for known keyboards
            serverEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
   }

    /**
     * Forgets the texture only if it is the one held, so a late release of an older surface does
     * not drop a newer one. It also detaches the preview from any running session.
     */
    @Override
    public void surfaceReleased(SurfaceTexture texture, Surface surface)
    {
        if(surfaceTexture == texture) {
            surfaceTexture = null;
        }
        if(cameraSession != null) {
            cameraSession.setPreviewTexture(null);
        }
    }

    /**
     * Stores the texture for later sessions. If a session runs, it attaches the texture and sizes
     * the VideoView from the preview dimensions, swapping width and height when frames are rotated
     * by 90 or 270 degrees; for example, a 1280x720 preview rotated 90 gives a 720x1280 video
     * size.
     */
    @Override
    public void surfaceReady(SurfaceTexture surface, Surface cookie)
    {
        surfaceTexture = surface;
        if(cameraSession == null) {
            return;
        }
        cameraSession.setPreviewTexture(surface);
        if(videoView != null) {
            int width = cameraSession.getPreviewWidth();
            int height = cameraSession.getPreviewHeight();
            int rate = cameraSession.getFrameRotation();

            if(rate == 90 || rate == 270) {
                // Swap dimensions
                int tmp = width;
                width = height;
                height = tmp;
            }
            videoView.setVideoSize(width, height);
            videoView.updateVideoTransform();
        }
    }

    /**
     * goNext at stage 2 moves to stage 3, which shows the manual card because loginMethod is now
     * 1.
     */
    private void onManualModeClicked(View view)
    {
        // Go to manual setup
        loginMethod = 1;
        goNext();
    }

    /**
     * The template card is reached only after a choice in the picker, through selectTemplate.
     */
    private void onProviderListClicked(View view)
    {
        // Go to provider list
        loginMethod = 2;
        showProviderPicker();
    }

    /**
     * Skips stage 3 and opens the camera card directly.
     */
    private void onQrCodeClicked(View view)
    {
        // Scan QR code and fill form fields
        loginMethod = 3;
        setStage(4);
    }

    /**
     * On the tour it advances the pager one page with animation until the last page. From the last
     * page, or from any other stage, it acts like the primary button.
     */
    private void onNextClicked(View view)
    {
        if(stage != 1 || demoPage >= 2) {
            goNext();
            return;
        }
        pager.setCurrentItem(++demoPage, true);
    }

    private void onStartTourClicked(View view)
    {
        setStage(1);
    }

    private void onSkipClicked(View view)
    {
        // Go to previous step
        goBack();
    }

    private void onFinishClicked(View view)
    {
        goNext();
    }

    private void onSipOptionsClicked(View view)
    {
        openAccountPrefs();
    }

    /**
     * Stores the load button's height, which onPreviewLayoutChanged subtracts from the frame's
     * bottom edge.
     */
    private void onLoadButtonLayoutChanged(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop,
                                           int oldRight, int oldBottom)
    {
        previewInset = bottom - top;
        updateAperture();
    }

    /**
     * The result comes back as request 2050 in onRequestPermissionsResult.
     */
    private void onGrantCameraClicked(View view)
    {
        PermissionUtils.requestPermission(this, Manifest.permission.CAMERA, 2050);
    }

    /**
     * Splits a text asset into tour pages separated by a blank line, after removing CR characters.
     * Within a page the first line is the caption and the rest is the body; a one-line page has
     * only a body. For example, 'Cap\nBody\n\nNext' gives page 0 caption 'Cap' and body 'Body',
     * and page 1 body 'Next'. At most pageImages.length pages are filled, from what one read
     * returns (up to 16384 bytes). An IOException leaves the unfilled pages with empty strings.
     */
    private void loadPages(String pageFile)
    {
        int textPos = 0;
        int pageCount = 0;

        pageTexts = new PageText[pageImages.length];
        for(int i = 0; i < pageTexts.length; ++i) {
            pageTexts[i] = new PageText();
            pageTexts[i].text = pageTexts[i].caption = "";
        }
        try {
            InputStream is = instance.getAssets().open(pageFile);
            int left;
            byte[] bytes = new byte[16384];
            left = is.read(bytes, 0, bytes.length);
            String text = new String(bytes, 0, left, "UTF-8");
            // Strip CR characters
            if(text.indexOf('\r') != -1) {
                text = text.replace("\r", "");
            }

            String line, pageSeparator = "\n\n";
            while(pageCount < pageTexts.length && textPos < text.length()) {
                int lineBreak = text.indexOf(pageSeparator, textPos);
                if(lineBreak < 0) {
                    lineBreak = text.length();
                }
                line = text.substring(textPos, lineBreak);
                int paraBreak = line.indexOf('\n');
                PageText pt;
                if(paraBreak != -1) {
                    pt = pageTexts[pageCount];
                    pt.caption = line.substring(0, paraBreak);
                    pt.text = line.substring(paraBreak + 1);
                } else {
                    pt = pageTexts[pageCount];
                    pt.text = line;
                }
                ++pageCount;
                textPos = lineBreak + pageSeparator.length();
            }
        } catch(IOException e) {
        }
    }

    /**
     * Takes a failed test from stage 5 to stage 6 with the account as it stands.
     */
    private void onContinueAnywayClicked(View view)
    {
        goNext();
    }

    /**
     * Camera session used for QR scanning. consumeFrames copies each frame into a reusable buffer,
     * and onFrameProcessed scans the part inside the aperture and posts any decoded text to
     * scanHandler.
     */
    private final class ScanCameraSession extends VideoCaptureThread
    {
        private byte[] frameBuffer;
        private int frameLength;

        /**
         * Maps the aperture from view pixels to frame pixels by removing the VideoView offset and
         * multiplying by its scale. The last two values passed are the aperture's width and
         * height, not its edges. For example, previewLeft 100 with an x offset of 20 and scale 2
         * gives a left of 160. Frames without a code produce no message, and scanner errors are
         * only logged.
         */
        @Override
        void onFrameProcessed()
        {
            // Skips the frame when nothing was copied.
            if(frameLength <= 0) {
                return;
            }

            Scanner.ScanResult f;
            int rate = getFrameRotation();
            int width = getPreviewWidth();
            int height = getPreviewHeight();

            float scale = videoView.getScale();
            int areaLeft = (int) (((float) previewLeft - videoView.getXOffset()) * scale);
            int areaTop = (int) (((float) previewTop - videoView.getYOffset()) * scale);
            int areaRight = (int) ((float) (previewRight - previewLeft) * scale);
            int areaBottom = (int) ((float) (previewBottom - previewTop) * scale);

            f  = Scanner.processVideoFrame(width, height, rate, frameBuffer,
                                           frameLength, areaLeft, areaTop,
                                           areaRight, areaBottom);
            if(f.error != 0) {
                Log.e("OnboardingActivity", "processVideoFrame error: " + f.error);
            } else if(f.text != null) {
                scanHandler.sendMessage(Message.obtain(scanHandler, 1, f.text));
            }
        }

        @Override
        void consumeFrames(FrameData storage)
        {
            frameLength = storage.getLength();
            // The buffer is replaced whenever it is missing or too short for the new frame, and
            // copyInto's return value then becomes the real frame length that onFrameProcessed
            // checks.
            if(frameBuffer == null || frameLength > frameBuffer.length) {
               frameBuffer = new byte[frameLength];
            }
            frameLength = storage.copyInto(frameBuffer);
        }

        /**
         * Prefers continuous focus and falls back to autofocus; if neither is supported, the focus
         * mode is left unchanged.
         */
        @Override
        void configureParameters(android.hardware.Camera.Parameters params)
        {
            List<String> modes = params.getSupportedFocusModes();
            String option = null;

            if(modes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                option = android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            } else if(modes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
                option = android.hardware.Camera.Parameters.FOCUS_MODE_AUTO;
            }

            if(option != null) {
                params.setFocusMode(option);
            }
        }
    }

    /**
     * Tour text for one page; loadPages starts both fields as empty strings.
     */
    private static final class PageText
    {
        String caption, text;
    }

    /**
     * Result of parseServerAddress; port is 0 when none was typed.
     */
    private static final class ServerAddress
    {
        String domain;
        int port;
    }

    /**
     * Tour page view built from the activity's pageTexts and pageImages. It reaches the activity
     * through the static instance.
     */
    public static class PageFragment extends Fragment
    {
        /**
         * Public and empty so the fragment framework can recreate the fragment from its arguments.
         */
        public PageFragment()
        {
        }

        /**
         * Stores a one-based page index in the arguments, which onCreateView turns back into a
         * zero-based array index.
         */
        public static PageFragment newInstance(int pageIndex)
        {
            PageFragment f = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("pageIndex", pageIndex);
            f.setArguments(args);
            return f;
        }

        /**
         * Loads the page texts on first use and sizes the inner card to the shared card width. It
         * adds the body as a new TextView with a small top margin, then sets the caption and
         * picture. On tablets the body uses the medium text appearance.
         */
        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle sis)
        {
            // pageIndex: [1, 2, 3]
            int pageIndex = getArguments().getInt("pageIndex") - 1;
            OnboardingActivity activity;

            activity = OnboardingActivity.instance;
            if(activity.pageTexts == null) {
                activity.loadPages(getString(R.string.onboardingText));
            }
            View lay = inflater.inflate(R.layout.onboarding_fragment,
                                        container, false);
            LinearLayout lay2 = (LinearLayout) lay.findViewById(R.id.lay2);
            float density = getResources().getDisplayMetrics().density;
            boolean largeScreen = ThemeAttrResolver.isTabletScreen(activity);
            LinearLayout.LayoutParams params;
            int cardWidth = computeCardWidth(getActivity());

            // Set actual card width
            params = (LinearLayout.LayoutParams) lay2.getLayoutParams();
            params.width = cardWidth;
            lay2.setLayoutParams(params);

            String html = activity.pageTexts[pageIndex].text;

            // Set text
            TextView tv;
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                   ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int) (4 * density), 0, 0);
            tv = new TextView(activity);
            if(largeScreen) {
                tv.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
            }
            tv.setText(html);
            lay2.addView(tv);
            tv.setLayoutParams(params);

            // Set caption & picture
            tv = (TextView) lay.findViewById(R.id.caption);
            tv.setText(activity.pageTexts[pageIndex].caption);

            ImageView pic = (ImageView) lay.findViewById(R.id.picture);
            pic.setImageResource(pageImages[pageIndex]);
            return lay;
        }
    }

    /**
     * Shows each provider by name. It reads accountTemplates by position, which lines up with its
     * list because showProviderPicker builds that list from the same array in the same order.
     */
    private class TemplateAdapter extends ArrayAdapter
    {
         TemplateAdapter(Context ctx, ArrayList arr)
         {
             super(ctx, R.layout.onboarding_provider_item, arr);
         }

         @Override
         public View getView(int position, View view, ViewGroup parent)
         {
             if(view == null) {
                 view = ((LayoutInflater) getContext().getSystemService(
                             Context.LAYOUT_INFLATER_SERVICE)).inflate(
                             R.layout.onboarding_provider_item, parent, false);
             }
             Settings.AccountTemplate t = accountTemplates[position];

             ((TextView) view.findViewById(R.id.name)).setText(t.name);
             return view;
         }
    }

    /**
     * One page fragment per entry in pageImages, created with one-based indices.
     */
    public class PagePagerAdapter extends FragmentPagerAdapter
    {
         PagePagerAdapter(FragmentManager fm)
         {
             super(fm);
         }

         @Override
         public Fragment getItem(int position)
         {
             return PageFragment.newInstance(position + 1);
         }

         @Override
         public int getCount()
         {
             return pageImages.length;
         }

         /**
          * The title is the zero-based position as text.
          */
         @Override
         public CharSequence getPageTitle(int position)
         {
             return Integer.toString(position);
         }
    }

    /**
     * Message 1 carries decoded QR text to handleScannedAccount; message 2 reports an image with
     * no code. Messages that arrive after every instance is destroyed are dropped.
     */
    private static final class ScanHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(instance == null) {
                return;
            }
            if(msg.what == 1) {
                instance.handleScannedAccount((String) msg.obj);
            } else if(msg.what == 2) {
                PhoneApplication app = (PhoneApplication)
                    instance.getApplication();
                app.showMessage(instance, R.string.scannerNoCode, false);
            }
        }
    }

    /**
     * Parses the decoded text into an account and grades it for stage 6: null gives result 0, a
     * missing user or password gives 1, and both present gives 2. The camera is then stopped and
     * stage 6 shows the outcome. Because the stage leaves 4, only the first code decoded on the
     * capture card is used.
     */
    private void handleScannedAccount(String text)
    {
        if(stage != 4) {
            // Ignore results outside the capture stage
            return;
        }

        account = Scanner.parseAccountString(text, null);
        if(account == null) {
            // QR code parsing error
            qrScanResult = 0;
        } else if((account.user == null || account.user.isEmpty()) ||
                  (account.authPasswordEx == null || account.authPasswordEx.isEmpty())) {
            // No user data
            qrScanResult = 1;
        } else {
            // User data present
            qrScanResult = 2;
        }
        stopCamera();
        setStage(6);
    }
}
