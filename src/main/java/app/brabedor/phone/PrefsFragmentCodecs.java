/*
 * Builds two drag-reorderable checkbox lists, audio then video codecs, from the codec strings in
 * Settings.CodecSettings, and writes them back when saving. onTargetLoaded parses each stored
 * entry (a leading '+' means enabled, and audio entries may carry a '/rate' suffix) and matches it
 * against the static codec tables. It adds the matched codecs in stored order, then appends the
 * table codecs that were not listed, unchecked. Audio codecs above the rate cap read from
 * Settings.fd028() at construction are left out. copyPrefsToObject replaces both arrays with the
 * controllers' keys and, when given a validation result, requires at least one enabled audio codec
 * and one enabled video codec.
 */
package app.brabedor.phone;

import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import app.brabedor.widgets.CheckBoxDragPreference;
import app.brabedor.widgets.DragReorderController;

import com.sipnetic.app.R;

public final class PrefsFragmentCodecs extends BasePrefsFragment implements DragReorderController.ReorderListener {
    /**
     * Controllers holding the audio and video checkbox rows; their keys are what copyPrefsToObject
     * stores as the codec arrays.
     */
    private final DragReorderController audioList;
    private final DragReorderController videoList;

    /**
     * Upper sample-rate bound read once from Settings.fd028() at construction; populateCodecs uses
     * it to drop stored audio entries above it and table rows whose minimum rate exceeds it.
     */
    private final int maxSampleRate;

    /**
     * One selectable codec: its protocol name, its label and summary string resources (0 means
     * none), and the inclusive sample-rate range a stored entry must fall within to match it.
     */
    private static class CodecEntry {
        CodecEntry(String n, int lR, int dR, int minR, int maxR)
        {
            name = n;
            labelRes = lR;
            descRes = dR;
            minRate = minR;
            maxRate = maxR;
        }

        String name;
        int labelRes;
        int descRes;
        int minRate;
        int maxRate;
    }

    /**
     * Row order is the order in which unlisted codecs get appended. The three Speex rows share a
     * name and differ only by rate, so a lookup needs the rate to pick one: rate 16000 falls only
     * within the 16000..16000 row.
     */
    private static final CodecEntry[] audioCodecs = {
        new CodecEntry("Opus", R.string.codecOpus, R.string.codecDescOpus, 8000, 48000),
        new CodecEntry("Speex", R.string.codecSpeex, R.string.codecDescSpeex, 8000, 8000),
        new CodecEntry("Speex", R.string.codecSpeexWB, R.string.codecDescSpeexWB, 16000, 16000),
        new CodecEntry("Speex", R.string.codecSpeexUWB, R.string.codecDescSpeexUWB, 32000, 32000),
        new CodecEntry("PCMA", R.string.codecPCMA, R.string.codecDescPCM, 8000, 8000),
        new CodecEntry("PCMU", R.string.codecPCMU, R.string.codecDescPCM, 8000, 8000),
        new CodecEntry("G722", R.string.codecG722, R.string.codecDescG722, 16000, 16000),
        new CodecEntry("G729", R.string.codecG729, R.string.codecDescG729, 8000, 8000),
        new CodecEntry("GSM", R.string.codecGSM, R.string.codecDescGSM, 8000, 8000)
    };

    /**
     * Video rows have no summary and a zero rate range; video lookups match by name only and never
     * look at rates.
     */
    private static final CodecEntry[] videoCodecs = {
        new CodecEntry("H264", R.string.codecH264, 0, 0, 0),
        new CodecEntry("VP8", R.string.codecVP8, 0, 0, 0)
    };

    public PrefsFragmentCodecs()
    {
        xmlResId = R.xml.pref_codecs;
        targetClass = Settings.CodecSettings.class;

        maxSampleRate = Settings.fd028();
        audioList = new DragReorderController();
        audioList.setListener(this);

        videoList = new DragReorderController();
        videoList.setListener(this);
    }

    /**
     * Case-insensitive name match that returns the first matching row, or -1 when no row matches.
     */
    private static int indexOfVideoCodec(String name)
    {
        int i;

        for (i = 0; i < videoCodecs.length; i++) {
            if (name.equalsIgnoreCase(videoCodecs[i].name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits a stored name such as 'Speex/32000' at '/', parses the rate (8000 when there is no
     * suffix) and looks up the label. Example: a bare 'G722' is looked up at rate 8000, misses the
     * 16000-only row and comes back unchanged, while 'G722/16000' returns the G722 label. An
     * unmatched name or a zero label returns the bare name.
     */
    static String codecDisplayName(Context context, String name, boolean video)
    {
        String algParams = null;
        int rate = 8000;
        int i = name.indexOf('/');
        if (i != -1) {
            algParams = name.substring(i + 1);
            name = name.substring(0, i);
            rate = Integer.parseInt(algParams);
        }
        if (video) {
            i = indexOfVideoCodec(name);
        } else {
            i = indexOfAudioCodec(name, rate);
        }
        if (i == -1)
            return name;
        int strId = video ? videoCodecs[i].labelRes : audioCodecs[i].labelRes;
        if (strId == 0)
            return name;
        return context.getString(strId);
    }

    /**
     * Returns the first row whose name matches case-insensitively and whose inclusive range
     * contains the rate, or -1; the Opus row accepts any rate from 8000 to 48000.
     */
    private static int indexOfAudioCodec(String name, int rate)
    {
        int i;

        for (i = 0; i < audioCodecs.length; i++) {
            if (!name.equalsIgnoreCase(audioCodecs[i].name))
                continue;
            if ((rate < audioCodecs[i].minRate) || (rate > audioCodecs[i].maxRate))
                continue;
            return i;
        }

        return -1;
    }

    /**
     * The key reproduces the stored name format: audio rows with a minimum rate above 8000 get a
     * '/rate' suffix. The wide-band Speex row is therefore keyed 'Speex/16000', while Opus stays
     * 'Opus'. The key is what copyPrefsToObject later reads back from the controller.
     */
    private void addCodecPreference(int index, boolean enabled, Context context,
                                    PreferenceCategory group, boolean video)
    {
        DragReorderController list = (video ? videoList : audioList);
        CodecEntry entry = (video ? videoCodecs[index] : audioCodecs[index]);
        String name = entry.name;
        if (!video && entry.minRate > 8000)
            name += "/" + entry.minRate;

        CheckBoxDragPreference pref = new CheckBoxDragPreference(context);
        pref.setLayoutResource(R.layout.drag_pref);
        pref.attach(list);
        pref.setKey(name);
        pref.setTitle(entry.labelRes);
        if (entry.descRes != 0)
            pref.setSummary(entry.descRes);
        pref.setChecked(enabled);

        list.addItem(pref, group);
    }

    /**
     * Counts entries whose first character is the '+' enabled flag; a null array counts as 0.
     */
    private static int countEnabledCodecs(String [] codecs)
    {
        int count = 0;

        if (codecs != null)
            for (String codec: codecs)
                if (codec.charAt(0) == '+')
                    count++;

        return count;
    }

    /**
     * Fills one category: first the stored entries in stored order, then every table row not yet
     * shown, unchecked. A null array leaves the category empty.
     */
    private void populateCodecs(String[] codecs, PreferenceCategory group, boolean video)
    {
        if (codecs == null)
            return;

        Context context = requireContext();

        CodecEntry[] list = (video ? videoCodecs : audioCodecs);
        // Marks the table rows already added, so a codec listed twice appears once and the second
        // pass adds only the rest.
        boolean[] codecFound = new boolean[list.length];

        for (String codec : codecs) {
            // Any first character other than '+' means disabled. For example, '+Speex/16000' gives
            // enabled, name 'Speex' and rate 16000, which matches the wide-band row.
            boolean enabled = (codec.charAt(0) == '+');
            String name = codec.substring(1);
            int rate = 8000;

            if (!video) {
                int index = name.indexOf('/');
                if (index != -1) {
                    rate = Integer.parseInt(name.substring(index + 1));
                    name = name.substring(0, index);
                }

                // Stored entries above the cap are not shown; with a cap of 16000, '+Speex/32000'
                // is skipped.
                if (rate > maxSampleRate)
                    continue;
            }

            int index;
            if (video) {
                index = indexOfVideoCodec(name);
            } else {
                index = indexOfAudioCodec(name, rate);
            }
            // Names the tables do not know are dropped.
            if (index == -1)
                continue;
            if (codecFound[index])
                continue;
            addCodecPreference(index, enabled, context, group, video);
            codecFound[index] = true;
        }

        for (int i = 0; i < list.length; i++) {
            if (codecFound[i])
                continue;
            // Unlisted audio rows are appended only when their minimum rate fits under the cap.
            if (!video && list[i].minRate > maxSampleRate)
                continue;
            addCodecPreference(i, false, context, group, video);
        }
    }

    @Override
    protected void onTargetLoaded(Object _settings)
    {
        // Relies on the XML layout: the screen's first preference must be the audio category and
        // its second the video category.
        Settings.CodecSettings settings = (Settings.CodecSettings) _settings;

        PreferenceGroup root = getPreferenceScreen();
        PreferenceCategory group = (PreferenceCategory)root.getPreference(0);
        populateCodecs(settings.audioCodecs, group, false);

        group = (PreferenceCategory)root.getPreference(1);
        populateCodecs(settings.videoCodecs, group, true);
    }

    @Override
    protected boolean copyPrefsToObject(Object target, Object source, PrefsActivityBase.ValidationResult vResult)
    {
        if (!super.copyPrefsToObject(target, source, vResult))
            return false;
        // Runs after the base copy, so these two fields end up holding the controllers' keys
        // whatever the base call set.
        Settings.CodecSettings settings = (Settings.CodecSettings)target;
        settings.audioCodecs = audioList.getKeys();
        settings.videoCodecs = videoList.getKeys();
        // A null result means the caller wants the copy without validation.
        if (vResult == null)
            return true;
        return validate(target, vResult);
    }

    @Override
    protected boolean validate(Object _settings, PrefsActivityBase.ValidationResult vResult)
    {
        Settings.CodecSettings settings = (Settings.CodecSettings)_settings;
        int msgRes;
        // Audio is checked first, so when neither list has an enabled entry only the audio message
        // is reported.
        if (countEnabledCodecs(settings.audioCodecs) == 0)
            msgRes = R.string.msgSettingsNoAudioCodecs;
        else if (countEnabledCodecs(settings.videoCodecs) == 0)
            msgRes = R.string.msgSettingsNoVideoCodecs;
        else
            return true;
        vResult.messageId = msgRes;
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Codec enabling and reordering
    /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAdded(Preference pref){}

    @Override
    public void onRemoved(Preference pref){}

    /**
     * Adds and removals are ignored; only a move notifies the host.
     */
    @Override
    public void onMoved(int fromPos, int toPos){
        notifyHost();
    }

}
