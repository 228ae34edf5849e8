/*
 * Shows one drag-reorderable checkbox list of security algorithms for the type held in
 * Settings.StringSettings, and saves it back. Algorithm strings are packed 5-character records: a
 * flag character followed by a 4-character name, where '+' marks the record as enabled.
 * onTargetLoaded stores the type and sets the category title, then populateAlgs lists the
 * requested algorithms first, checked, and the remaining available ones after them, unchecked.
 * copyPrefsToObject writes back the type and the controller's joined keys and, when given a
 * validation result, requires at least one enabled record.
 */
package app.brabedor.phone;

import android.content.Context;
import android.util.Pair;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import app.brabedor.widgets.CheckBoxDragPreference;
import app.brabedor.widgets.DragReorderController;

import com.sipnetic.app.R;

import java.util.ArrayList;
import java.util.List;

public final class PrefsFragmentCryptoAlgs extends BasePrefsFragment implements DragReorderController.ReorderListener {
    private final DragReorderController algList;
    /**
     * Set from the loaded settings in onTargetLoaded before populateAlgs uses it to fetch the
     * available algorithms. It is later written back to the settings and used to pick the
     * validation message.
     */
    private int cryptoType;

    public PrefsFragmentCryptoAlgs()
    {
        xmlResId = R.xml.pref_crypto_algs;
        targetClass = Settings.StringSettings.class;
        algList = new DragReorderController();
        algList.setListener(this);
    }

    /**
     * Finds 'name=' in a '|'-separated list and returns the text up to the next '|' or to the end
     * of the string. For example, 'WXYZ' in 'ABCD=First|WXYZ=Second' gives 'Second'. A name that
     * is absent is returned as it is.
     */
    static String extractAlgValue(final String algName, final String str)
    {
        String pattern = algName + "=";
        int i = str.indexOf(pattern);
        if (i == -1) {
            return algName;
        }
        i += pattern.length();
        int i1 = str.indexOf('|', i);
        if (i1 == -1)
            i1 = str.length();

        return str.substring(i, i1);
    }

    /**
     * Message shown when validation finds no enabled algorithm; types outside 0 to 3 give the
     * bad-data title.
     */
    private static int titleForCryptoType(int type)
    {
        switch (type) {
        default:
            return R.string.titleBadData;

        case 0:
            return R.string.msgNoAlgZRTPHash;

        case 1:
            return R.string.msgNoAlgCipher;

        case 2:
            return R.string.msgNoAlgAuth;

        case 3:
            return R.string.msgNoAlgZRTPKeyAgr;
        }
    }

    private void addAlgPreference(String algName, boolean enabled, String algDesc, Context context,
                                  PreferenceCategory group)
    {
        CheckBoxDragPreference pref = new CheckBoxDragPreference(context);
        pref.setLayoutResource(R.layout.drag_pref);
        pref.attach(algList);
        pref.setKey(algName);
        pref.setChecked(enabled);
        pref.setTitle(algDesc);

        algList.addItem(pref, group);
    }

    /**
     * Returns the names of the '+' records only, in order, and ignores a trailing fragment shorter
     * than 5 characters. For example, '+ABCD-EFGH+WXYZ' gives ['ABCD', 'WXYZ']. With null input or
     * no enabled record it returns a one-element array holding null, which populateAlgs treats as
     * the end of the list.
     */
    private static String[] splitAlgNames(String algs)
    {
        String []algNames = null;
        int i, n = 0, currPos = 0;

        if (algs != null) {
            // This first pass only counts enabled records to size the array.
            while ((currPos + 5) <= algs.length()) {
                if (algs.charAt(currPos) == '+') {
                    n++;
                }
                currPos += 5;
            }
        }

        if (n == 0) {
            String []tmp = new String[1];
            tmp[0] = null;
            return tmp;
        }

        algNames = new String[n];
        i = 0;
        currPos = 0;
        while (true) {
            String algName;

            // All algs are exactly 4 symbols, each preceded by the enable flag.
            n = currPos + 5;
            if (n > algs.length()) {
                break;
            }
            if (algs.charAt(currPos) == '+') {
                algName = algs.substring(currPos + 1, n);
                algNames[i++] = algName;
            }
            currPos = n;
        }
        return algNames;
    }

    /**
     * Same scan as splitAlgNames but without building names: '+ABCD-EFGH' counts 1, and null or
     * empty input counts 0.
     */
    static int countAlgs(String algs)
    {
        int n = 0, currPos = 0;

        if (algs != null) {
            while ((currPos + 5) <= algs.length()) {
                if (algs.charAt(currPos) == '+') {
                     n++;
                }
                currPos += 5;
            }
        }
        return n;
    }

    /// Finds specified name in the list of pairs and removes it from it.
    private static Pair takeMatchingPair(List list, String name)
    {
        for (int i = 0, n = list.size(); i < n; i++) {
            Pair pair = (Pair)list.get(i);
            if (((String)pair.first).equals(name)) {
                // Removing the match leaves in the list only the algorithms not yet shown, which
                // populateAlgs appends as disabled; a name requested twice finds nothing the
                // second time and is skipped.
                list.remove(i);
                return pair;
            }
        }
        return null;
    }

    private void populateAlgs(String _algs, Context context, PreferenceCategory group)
    {
        // Build a list of available algorithm names and descriptions
        List<Pair> allAlgs = new ArrayList<Pair>();
        // Only the '+' records of the catalog that PhoneApplication.aa0cb returns for cryptoType
        // become available entries, each paired with its description from the cryptoAlgs string
        // resource.
        String algNames[] = splitAlgNames(PhoneApplication.aa0cb(cryptoType, null));
        String algDescs = context.getResources().getString(R.string.cryptoAlgs);
        for (String algName: algNames) {
            allAlgs.add(Pair.create(algName, extractAlgValue(algName, algDescs)));
        }

        // process requested algorithms, adding them in order
        String algs[] = splitAlgNames(_algs);
        // Requested names missing from the catalog are dropped, and the null placeholder from an
        // empty request ends the loop at once.
        for (String alg: algs) {
            if (alg == null)
                break;
            Pair pair = takeMatchingPair(allAlgs, alg);
            if (pair != null)
                addAlgPreference(alg, true, (String)pair.second, context, group);
        }

        // process the rest, those are disabled. order is already correct
        for (Object o : allAlgs) {
            Pair pair = (Pair) o;
            addAlgPreference((String) pair.first, false, (String) pair.second, context, group);
        }
    }

    @Override
    protected void onTargetLoaded(Object _settings)
    {
        Settings.StringSettings settings = (Settings.StringSettings)_settings;
        PreferenceGroup root = getPreferenceScreen();
        PreferenceCategory group = (PreferenceCategory)root.getPreference(0);

        int title = 0;

        // 1. Identify category name
        cryptoType = settings.type;
        switch (cryptoType) {
        case 0:
            title = R.string.prefSecurityZRTPHash;
            break;

        case 1:
            title = R.string.prefSecurityCipher;
            break;

        case 2:
            title = R.string.prefSecurityAuth;
            break;

        case 3:
            title = R.string.prefSecurityZRTPKeyAgr;
            break;
        }
        // For types outside 0 to 3, title stays 0 and the title from the XML is kept.
        if (title != 0)
            group.setTitle(title);

        // 2. Populate list of algorithms
        populateAlgs(settings.data, group.getContext(), group);
    }

    @Override
    protected boolean copyPrefsToObject(Object target, Object source, PrefsActivityBase.ValidationResult vResult)
    {
        // The base copy is not called here; only the type and the controller's joined keys are
        // written.
        Settings.StringSettings settings = (Settings.StringSettings) target;
        settings.type = cryptoType;
        settings.data =  algList.joinKeys();
        if (vResult == null)
            return true;
        return validate(target, vResult);
    }

    @Override
    protected boolean validate(Object _settings, PrefsActivityBase.ValidationResult vResult)
    {
        Settings.StringSettings settings = (Settings.StringSettings)_settings;
        String data = settings.data;
        // countAlgs counts only '+' records, so a string made entirely of disabled records fails
        // as well.
        int count = (data != null) ? countAlgs(data) : 0;
        if (count == 0) {
            vResult.messageId = titleForCryptoType(cryptoType);
            return false;
        }
        return true;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Alg enabling and reordering
    /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAdded(Preference pref){}

    @Override
    public void onRemoved(Preference pref){}

    /**
     * Adds and removals are ignored; only a move notifies the host.
     */
    @Override
    public void onMoved(int fromPos, int toPos) {
        notifyHost();
    }

}
