/*
 * Shows and edits one contact. onCreate restores or loads a Contact through a PhoneContactEditor
 * presenter, then rebuildFields turns the presenter's field templates into groups of rows inside
 * mainLayout, keeping one LinearLayout per group in groupViews. In view mode each row shows a
 * value with action icons that start calls, messages or external intents. In edit mode rows become
 * EditTexts with type spinners, primary radios and add/remove buttons, and the presenter reads
 * them back through the Listener callbacks that collectFields also drives. The uiFlags bit set,
 * the deletedRecords pool and the temporary bitmap and file for a cropped avatar carry state
 * across picking, cropping, saving and recreation.
 */
package app.brabedor.phone;

import android.Manifest;
import android.animation.LayoutTransition;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.sipnetic.app.R;
import com.theartofdev.edmodo.cropper.CropImage;

import app.util.FileUriUtils;
import app.util.PermissionUtils;
import app.util.ThemeAttrResolver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the spinner and checkbox listener for every row it builds, and as the
 * ContactEditorBase.Listener through which the presenter collects rows and fetches the pending
 * photo.
 */
public final class ContactActivity extends AppCompatActivity
    implements ContactEditorBase.Listener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Remembers the data id of a removed row together with its template index, so recycleRecordId
	 * can give that id to the next row added for the same template instead of -1.
	 */
	private static final class DeletedRecord
	{
		int fieldIdx;
		long recordId;
	}

	/**
	 * Set as the tag of each edit-mode checkbox so onFieldsRemoved can emit its value with the
	 * template index and the record id it was loaded with (-1 when the source had none).
	 */
	private static final class CheckboxTag
	{
		int fieldIdx;
		long recordId;
	}

	private static final String TAG = "ContactActivity";
	/**
	 * Raised on every onCreate path, including the early finish paths, and lowered in onDestroy;
	 * currentInstance is cleared only when it drops to zero.
	 */
	private static int instanceCount;
	/**
	 * Set on normal creation and also on the load-failure path just before finish.
	 */
	static ContactActivity currentInstance;

	/**
	 * STATE_CONTACT_ID and STATE_DISPLAYED_FIELDS double as intent extra names written by
	 * launchContactEditor and read in onCreate.
	 */
	private static final String STATE_LOADED_FIELDS = "loadedFields";
	private static final String STATE_DISPLAYED_FIELDS = "displayedFields";
	private static final String STATE_CONTACT_ID = "contactId";
	private static final String STATE_UI_FLAGS = "uiFlags";
	private static final String STATE_TEMP_IMAGE_IDX = "tempImageIndex";
	private static final String STATE_TEMP_FILE = "tempFile";

	/**
	 * Next index for a cache file named by tempImagePath; static, so indices keep counting across
	 * recreated instances in the same process.
	 */
	private static int tempImageCounter;

	/**
	 * MODIFIED marks unsaved edits and drives the discard prompt and saveContact; SAVE_UI means
	 * the rows differ from contact and must go into saved state; EDIT_MODE switches row layouts;
	 * READ_ONLY hides the save action; REBUILD_AVATAR makes the next rebuild reload the picture;
	 * AVATAR_CHANGED records a new cropped image; SHOW_ALL_FIELDS swaps the full-name row for its
	 * parts.
	 */
	private static final int PANEL_MODIFIED = 0x01;
	private static final int PANEL_SAVE_UI = 0x02;
	private static final int PANEL_EDIT_MODE = 0x04;
	private static final int PANEL_READ_ONLY = 0x08;
	private static final int PANEL_REBUILD_AVATAR = 0x10;
	private static final int PANEL_AVATAR_CHANGED = 0x20;
	private static final int PANEL_SHOW_ALL_FIELDS = 0x40;

	private static final int REQUEST_PICK_IMAGE = 1028;
	private static final int REQUEST_CROP_IMAGE = 1029;
	private static final int REQUEST_STORAGE_PERMISSION = 2048;

	private PhoneApplication app;
	private ContactEditorBase presenter;

	private ViewGroup mainLayout;
	private ViewGroup imageLayout;
	private ImageView imageView;
	private View addButton;

	private Contact contact;
	private int uiFlags;

	private int screenWidth, screenHeight;
	private float density;

	private int textColor;
	private LayoutTransition layoutTransition;
	/**
	 * Indexed by resolveGroupIndex: all name-part templates share slot 1, all checkbox templates
	 * share slot 2, and other templates use their own index. Child 1 of each group is the body
	 * holding the rows. The array is replaced on every rebuildFields.
	 */
	private LinearLayout[] groupViews;
	/**
	 * Holds DeletedRecord entries; created lazily by removeField and drained by recycleRecordId.
	 */
	private ArrayList deletedRecords;
	/**
	 * Cropped image not yet stored; handed to the presenter through getPhoto and dropped by
	 * onRefresh or by leaving edit mode.
	 */
	private Bitmap tempBitmap;
	/**
	 * Cache file that the crop screen writes into; its path goes into saved state so a crop result
	 * still arrives after recreation.
	 */
	private File tempFile;
	/**
	 * The one expanded multi-action panel; addContactActions shows the first panel it builds and
	 * hides the rest.
	 */
	private View activePanel;
	/**
	 * Spinner whose custom-label dialog is open; addCustomLabel and restoreSpinnerSelection both
	 * reset it to null.
	 */
	private Spinner pendingSpinner;
	/**
	 * Set to the contact id while a photo request shows progress, and back to -1 once a local
	 * image is shown.
	 */
	private int avatarRecordId = -1;

	/**
	 * Shared by every row EditText, so any typing marks the contact modified and its rows worth
	 * saving.
	 */
	private final TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			markDirty();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Any run state other than 2 (running) closes this activity and shows the startup screen.
		// instanceCount is still raised so it balances the decrement in onDestroy.
		if(PhoneApplication.e0826() != 2)
		{
			instanceCount++;

			finish();

			PhoneApplication.launchStartup(this);
			return;
		}

		app = (PhoneApplication)(this.getApplication());
		presenter = new PhoneContactEditor(app, this);

		uiFlags = 0;
		contact = null;

		Contact displayed = null;
		int contactId = -1;
		int imageIdx = -1;
		// Saved state wins: contactId is still -1 only when there was no saved state or it held no
		// id, and only then are the intent's id and prefilled rows used.
		if(savedInstanceState != null)
		{
			contactId = savedInstanceState.getInt(STATE_CONTACT_ID, -1);
			Parcelable p = savedInstanceState.getParcelable(STATE_LOADED_FIELDS);
			if(p != null) contact = (Contact)p;
			p = savedInstanceState.getParcelable(STATE_DISPLAYED_FIELDS);
			if(p != null) displayed = (Contact)p;
			uiFlags = savedInstanceState.getInt(STATE_UI_FLAGS);
			imageIdx = savedInstanceState.getInt(STATE_TEMP_IMAGE_IDX, -1);
			String fname = savedInstanceState.getString(STATE_TEMP_FILE);
			if(fname != null) tempFile = new File(fname);
		}

		if(contactId == -1)
		{
			Intent intent = getIntent();
			contactId = intent.getIntExtra(STATE_CONTACT_ID, -1);

			Parcelable p = intent.getParcelableExtra(STATE_DISPLAYED_FIELDS);
			if(p != null) displayed = (Contact)p;
		}

		boolean newContact;
		// A contact restored from state makes newContact false, so presenter.load runs only on
		// first creation and not after a configuration change.
		if(contact == null)
		{
			contact = new Contact();
			newContact = true;
		}
		else
			newContact = false;
		if(contactId != -1) contact.contactId = contactId;

		// The screen size is kept for the crop size fallback in startCrop and for the square app
		// bar in applyStatusBarColor.
		Point point = new Point();
		getWindowManager().getDefaultDisplay().getSize(point);
		screenWidth = point.x;
		screenHeight = point.y;

		density = getResources().getDisplayMetrics().density;

		// The theme is set before setContentView so the inflated layout resolves the app's theme
		// attributes.
		setTheme(app.getThemeResId());
		setContentView(R.layout.contact);

		if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			applyStatusBarColor();
		}
		else
		{
			ThemeAttrResolver.setSystemBarsColor(this);
		}

		imageView = (ImageView)findViewById(R.id.image);
		ViewCompat.setTransitionName(imageView, "transitionView");

		// Shows the picture for id 0 first; restoreAvatar later replaces it with the contact's own
		// photo or the saved temp image.
		app.contacts.setPicture(imageView, 0, true, new Contacts.GetUserPicOptions());

		if(contact.contactId != 0)
		{
			// READ_ONLY only hides the save/edit action in onPrepareOptionsMenu, so such a contact
			// can never enter edit mode.
			if(!PhoneApplication.d4dac(contact.contactId)) uiFlags |= PANEL_READ_ONLY;

			if(newContact && !presenter.load(contact))
			{
				app.showMessage(MainActivity.getInstance(), R.string.msgContactLoadingError, false);
				// The failure path still counts the instance and sets currentInstance so the
				// decrement in onDestroy stays balanced.
				instanceCount++;

				currentInstance = this;
				finish();
				return;
			}
		}
		else
		{
			// Start adding new contact immediately
			markDirty();
			uiFlags |= PANEL_EDIT_MODE;
		}

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if(Build.VERSION.SDK_INT >= 16)
		{
			// Views appear and disappear without animation; only the neighbours that move or
			// resize animate, with no delay and a 120 ms duration.
			final LayoutTransition transitioner = new LayoutTransition();

			transitioner.disableTransitionType(LayoutTransition.APPEARING);
			transitioner.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
			transitioner.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
			transitioner.disableTransitionType(LayoutTransition.DISAPPEARING);
			transitioner.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
			transitioner.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
			transitioner.enableTransitionType(LayoutTransition.CHANGING);
			transitioner.setStartDelay(LayoutTransition.CHANGING, 0);
			transitioner.setDuration(120);

			this.layoutTransition = transitioner;
		}
		else
			this.layoutTransition = null;

		mainLayout = (ViewGroup)findViewById(R.id.mainLayout);
		imageLayout = (ViewGroup)findViewById(R.id.imageLayout);

		imageView.setOnClickListener(this::onImageClicked);
		imageView.setFocusable(true);
		imageView.setFocusableInTouchMode(true);
		// Giving the image focus keeps the first EditText from taking focus when the rows are
		// built.
		imageView.requestFocus();

		// Makes the first rebuildFields call restoreAvatar, which loads either the temp image at
		// imageIdx or the presenter's photo.
		uiFlags |= PANEL_REBUILD_AVATAR;

		// Rows saved from the screen or prefilled by launchContactEditor take priority over the
		// loaded contact; without them the rows come from contact.
		if(displayed != null)
			rebuildFields(displayed, true, imageIdx);
		else
			rebuildFields(contact, false, imageIdx);

		// Posting delays the layout transition until after the first layout pass, so building the
		// initial rows is not animated.
		mainLayout.post(this::enableLayoutTransition);

		instanceCount++;
		currentInstance = this;
		Log.v(TAG, "onCreate: instanceCount=" + instanceCount);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.contact_activity_actions, menu);

		MenuItem item = menu.findItem(R.id.action_save_contact);
		// The same item is the edit button in view mode and the save button in edit mode;
		// setEditMode calls invalidateOptionsMenu to rebuild it.
		item.setIcon((uiFlags & PANEL_EDIT_MODE) != 0? R.drawable.ok: R.drawable.edit_contact);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if((uiFlags & PANEL_READ_ONLY) != 0)
		{
			MenuItem item = menu.findItem(R.id.action_save_contact);
			item.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// With two live instances, destroying the older one leaves the count at 1 and keeps the
		// newer reference.
		if(--instanceCount == 0) currentInstance = null;

		Log.v(TAG, "onDestroy: instanceCount=" + instanceCount);

		// Zero means unresolved, so resolveTextColor reads the theme again next time.
		textColor = 0;
	}

	@Override
	public void onItemSelected(AdapterView av, View view, int pos, long id)
	{
		// The tag packs the selected position in the upper 16 bits and the template index in the
		// lower 16, for example position 2 of template 5 is 0x20005. An upper part of 0xFFFF marks
		// a selection made by code, which is only recorded, not treated as an edit.
		final int tag = (Integer)av.getTag();
		int fieldIdx = tag & 0xFFFF;
		int newTag = (pos << 16) | fieldIdx;

		if(tag >>> 16 == 0xFFFF)
		{
			av.setTag(newTag);
			return;
		}

		markDirty();

		Contact.FieldTemplate action = presenter.getFieldTemplates()[fieldIdx];

		// For templates with flag 0x04 the change counts as an edit but the tag keeps its previous
		// position.
		if((action.flags & 0x04) != 0) return;

		// The custom entry is the last template option. The tag is left holding the old position
		// so restoreSpinnerSelection can go back to it if the dialog is cancelled.
		if(pos == action.options.length - 1)
		{
			// 'Custom' label chosen, create a new item
			pendingSpinner = (Spinner)av;
			showCustomLabelDialog();
			return;
		}

		av.setTag(newTag);
	}

	@Override
	public void onNothingSelected(AdapterView av)
	{
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked)
	{
		markDirty();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();

		if(id == android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		if(id != R.id.action_save_contact) return false;

		// In edit mode the action saves; in view mode it only switches to edit mode.
		if((uiFlags & PANEL_EDIT_MODE) != 0)
			saveAndExit();
		else
			setEditMode(true);

		return true;
	}

	@Override
	public void onBackPressed()
	{
		// View mode closes; edit mode with changes asks whether to save; edit mode without changes
		// returns to view mode.
		if((uiFlags & PANEL_EDIT_MODE) == 0)
		{
			finish();
			return;
		}

		if((uiFlags & PANEL_MODIFIED) != 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.titleQuestion);
			builder.setMessage(R.string.msgContactHasChanges);
			builder.setPositiveButton(R.string.btnYes, this::onSaveConfirmed);
			builder.setNegativeButton(R.string.btnNo, this::onDiscardChanges);
			AlertDialog dialog = builder.create();
			dialog.show();

			return;
		}

		setEditMode(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result other than OK, for either request, deletes the pending crop file.
		if(resultCode != RESULT_OK)
		{
			deleteTempFile();
			return;
		}

		if(requestCode == REQUEST_PICK_IMAGE)
		{
			Uri srcUri = null;
			Uri destUri = null;

			try
			{
				// The crop output goes to a new cache file, remembered in tempFile so the crop
				// result can be read even after recreation.
				File tempFile = File.createTempFile("img", ".png", getCacheDir());
				this.tempFile = tempFile;
				destUri = Uri.fromFile(tempFile);

				if(Build.VERSION.SDK_INT >= 23)
				{
					// From API 23 the returned content Uri is passed to the crop as is; older
					// versions resolve it to a file path, and a SecurityException or a null path
					// shows a message and stops here.
					srcUri = data.getData();
				}
				else
				{
					boolean deny = false;
					String path;
					try
					{
						path = FileUriUtils.getPathFromUri(this, data.getData());
					}
					catch(SecurityException ex)
					{
						deny = true;
						path = null;
					}

					if(path == null)
					{
						int resId = deny? R.string.msgFileAccessDenied: R.string.msgFileNotSel;
						app.showMessage(this, resId, false);
						return;
					}
					srcUri = Uri.fromFile(new File(path));
				}
			}
			catch(Exception ex)
			{
				// Any exception leaves srcUri or destUri null, so no crop starts.
				ex.printStackTrace();
			}

			if(srcUri == null || destUri == null) return;

			startCrop(srcUri, destUri);
		}
		else if(requestCode == REQUEST_CROP_IMAGE)
		{
			Bitmap bitmap;
			// The cropped file is decoded, then deleted whether or not decoding worked; a null
			// bitmap leaves the current picture unchanged.
			File file = tempFile;

			if(file != null)
			{
				String path = file.getAbsolutePath();
				Log.v(TAG, "reading image from file: " + path);
				bitmap = BitmapFactory.decodeFile(path);
			}
			else
				bitmap = null;

			deleteTempFile();

			if(bitmap == null) return;

			Log.v(TAG, "returned bitmap size: " + bitmap.getWidth() + "x" + bitmap.getHeight());

			imageView.setImageBitmap(bitmap);
			// The bitmap stays only in memory until the presenter fetches it through getPhoto or
			// it is written to the cache in onSaveInstanceState.
			tempBitmap = bitmap;

			setAvatarProgress(false);
			avatarRecordId = -1;

			uiFlags |= PANEL_AVATAR_CHANGED;
			markDirty();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(STATE_CONTACT_ID, contact.contactId);
		outState.putInt(STATE_UI_FLAGS, uiFlags);

		// Only with SAVE_UI are the current rows read back into a fresh Contact, with empty rows
		// kept, so onCreate can rebuild exactly what was on screen.
		if((uiFlags & PANEL_SAVE_UI) != 0)
		{
			Log.v(TAG, "onSaveInstanceState: saving UI");

			Contact current = new Contact();
			current.contactId = contact.contactId;
			current.rawContactId = contact.rawContactId;
			ArrayList fields = current.fields;
			collectFields(fields, true);
			outState.putParcelable(STATE_DISPLAYED_FIELDS, current);
		}

		// The loaded contact is always stored, which makes onCreate skip presenter.load after
		// recreation.
		outState.putParcelable(STATE_LOADED_FIELDS, contact);
		// The bitmap is written to a numbered cache file and only its index is stored; onCreate
		// passes the index on to restoreAvatar.
		if(tempBitmap != null)
		{
			int imageIdx = saveTempImage();
			if(imageIdx != -1) outState.putInt(STATE_TEMP_IMAGE_IDX, imageIdx);
		}
		if(tempFile != null) outState.putString(STATE_TEMP_FILE, tempFile.getAbsolutePath());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		if(requestCode == REQUEST_STORAGE_PERMISSION)
		{
			// An empty results array (request interrupted) is handled like a denial.
			if(results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED)
				app.showMessage(this, R.string.msgFileAccessDenied, false);
			else
				pickImageFromGallery();
		}
	}

	@Override
	public void onFieldsRemoved(ArrayList fields, int fieldIdx)
	{
		// Collects checkbox values: every checkbox in the shared checkbox group that belongs to
		// fieldIdx becomes a field with value "1" or "0" and its stored record id. The group is
		// null when no checkbox row was built, for example in view mode with nothing checked.
		ViewGroup group = groupViews[2];
		if(group == null) return;

		group = (LinearLayout)group.getChildAt(1);
		int count = group.getChildCount();

		for(int idx = 0; idx < count; idx++)
		{
			View view = group.getChildAt(idx);
			if(!(view instanceof CheckBox)) continue;

			CheckBox cb = (CheckBox)view;
			CheckboxTag tag = (CheckboxTag)cb.getTag();
			// Other views in the body, such as the caption, are not CheckBoxes and were skipped
			// above.
			if(tag.fieldIdx != fieldIdx) continue;

			Contact.ContactField entry = new Contact.ContactField(fieldIdx, -1,
				cb.isChecked()? "1": "0", 0, tag.recordId);
			fields.add(entry);
		}
	}

	@Override
	public void onFieldsAdded(ArrayList fields, int fieldIdx, boolean viewMode)
	{
		Contact.FieldTemplate[] actions = presenter.getFieldTemplates();
		final int groupIdx = resolveGroupIndex(actions, fieldIdx);

		// For name-part templates the group is the shared name group 1, so rows of several
		// templates are mixed in one body.
		if(groupViews[groupIdx] == null) return;
		final boolean hasPrimary = supportsPrimary(actions[fieldIdx].flags);

		ViewGroup group = (LinearLayout)groupViews[groupIdx].getChildAt(1);
		final int groupCount = group.getChildCount();

		for(int idx = 0; idx < groupCount; idx++)
		{
			View view = group.getChildAt(idx);

			EditText edit = (EditText)view.findViewById(R.id.edit);
			if(edit == null) continue;

			// Rows with a caption are filtered by the template index stored on it; rows without
			// one are taken for any template of this group.
			View typeView = view.findViewById(R.id.fieldType);
			if(typeView != null)
			{
				Object tag = typeView.getTag();
				if(!(tag instanceof Integer) || (Integer)tag != fieldIdx) continue;
			}

			String value = edit.getText().toString().trim();
			// Empty values are dropped except in view mode, which onSaveInstanceState uses to keep
			// empty rows on screen.
			if(!viewMode && value.isEmpty()) continue;

			Object tag = edit.getTag();

			int flags;
			if(hasPrimary)
			{
				RadioButton rb = (RadioButton)view.findViewById(R.id.isPrimary);
				flags = rb != null && rb.isChecked()? 1: 0;
			}
			else
				flags = 0;

			// Name rows carry the contact's groupIds list as tag: one field per id is emitted, and
			// an empty list falls through to one field with id -1. Other rows carry their Long
			// data id.
			if(tag instanceof ArrayList)
			{
				ArrayList<Long> groupIds = (ArrayList<Long>)tag;

				for(long groupId: groupIds)
				{
					Contact.ContactField entry = new Contact.ContactField(fieldIdx, -1, value, flags, groupId);
					fields.add(entry);
				}

				if(!groupIds.isEmpty()) continue;
				tag = -1L;
			}

			Contact.ContactField entry = new Contact.ContactField(fieldIdx, -1, value, flags, (long)tag);
			fields.add(entry);
		}
	}

	@Override
	public void onFieldsUpdated(ArrayList fields, int fieldIdx, boolean viewMode)
	{
		// Typed rows are read from groupViews[fieldIdx] directly; their edit tag is always a Long,
		// -1 for a new row without a recycled id.
		ViewGroup group = groupViews[fieldIdx];
		if(group == null) return;

		group = (LinearLayout)group.getChildAt(1);
		final int groupCount = group.getChildCount();

		Contact.FieldTemplate[] actions = presenter.getFieldTemplates();
		for(int idx = 0; idx < groupCount; idx++)
		{
			View view = group.getChildAt(idx);

			EditText edit = (EditText)view.findViewById(R.id.edit);
			if(edit == null) continue;

			String value = edit.getText().toString().trim();
			if(!viewMode && value.isEmpty()) continue;

			Contact.TypeEntry[] options = actions[fieldIdx].options;
			long recordId = (long)edit.getTag();
			String label = null;

			int type;
			Spinner spinner = (Spinner)view.findViewById(R.id.phoneType);
			int selIdx = spinner.getSelectedItemPosition();
			// A position past the template options means a custom label was appended by
			// addCustomLabel: with 4 options and the custom label at position 4, type becomes
			// options[3].typeId and label is the spinner text.
			if(selIdx >= options.length)
			{
				// User had entered a custom label
				type = options[options.length - 1].typeId;
				label = spinner.getSelectedItem().toString();
			}
			else
				type = options[selIdx].typeId;

			int flags;
			// Only rows whose template supports primary report the radio state in bit 0 of flags.
			if(supportsPrimary(actions[fieldIdx].flags))
			{
				RadioButton rb = (RadioButton)view.findViewById(R.id.isPrimary);
				flags = rb != null && rb.isChecked()? 1: 0;
			}
			else
				flags = 0;

			Contact.ContactField entry = new Contact.ContactField(fieldIdx, type, value, flags, recordId);
			entry.label = label;
			fields.add(entry);
		}
	}

	@Override
	public void onRefresh()
	{
		tempBitmap = null;
	}

	@Override
	public Bitmap getPhoto()
	{
		return tempBitmap;
	}

	@Override
	public boolean isShowingAllFields()
	{
		return (uiFlags & PANEL_SHOW_ALL_FIELDS) != 0;
	}

	/**
	 * Walks the templates in index order from 1 and sends each to the matching reader: checkbox
	 * templates (flag 0x80) to onFieldsRemoved, typed templates with options to onFieldsUpdated,
	 * and the rest to onFieldsAdded. Template 0 is never read.
	 */
	public void collectFields(ArrayList fields, boolean viewMode)
	{
		Contact.FieldTemplate[] actions = presenter.getFieldTemplates();

		for(int idx = 1; idx < actions.length; idx++)
		{
			Contact.FieldTemplate action = actions[idx];
			if((action.flags & 0x80) != 0)
			{
				onFieldsRemoved(fields, idx);
			}
			else if(action.options != null)
				onFieldsUpdated(fields, idx, viewMode);
			else
				onFieldsAdded(fields, idx, viewMode);
		}
	}

	static void launchContactEditor(FragmentActivity activity, int contactId, String displayName, String phone, View transitionView)
	{
		final PhoneApplication app = (PhoneApplication)activity.getApplication();
		// Unless bd2fd is true or feature flag 0x80 is set, the system contacts screen is used
		// instead: view for an existing id, insert with name and phone for id 0.
		if(!PhoneApplication.bd2fd() && (app.getFeatureFlags() & 0x80) == 0)
		{
			Intent intent = contactId != 0? Contacts.createViewIntent(contactId):
				Contacts.createInsertIntent(displayName, phone);
			activity.startActivity(intent);
			return;
		}

		// The shared element name matches the one onCreate gives the image view.
		ActivityOptionsCompat options = transitionView != null?
			ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
				transitionView, "transitionView"): null;

		final Intent intent = new Intent(activity, ContactActivity.class);
		intent.putExtra(STATE_CONTACT_ID, contactId);

		// For a new contact the rows are prefilled through STATE_DISPLAYED_FIELDS: the name as
		// template 1, the phone as a primary field of template 4 (subtype 0, data id 1) when bd2fd
		// is true or of template 5 otherwise, plus checkbox templates set to "1".
		if(contactId == 0)
		{
			final Contact displayed = new Contact();
			if(displayName != null)
			{
				displayed.fields.add(new Contact.ContactField(1, -1,
					displayName, 0, -1L));
			}

			Contact.ContactField cf;
			final boolean extended = PhoneApplication.bd2fd();
			if(extended)
				cf = new Contact.ContactField(4, 0, phone, 1, 1L);
			else
				cf = new Contact.ContactField(5, -1, phone, 1, -1L);
			displayed.fields.add(cf);

			if(extended)
			{
				if(PhoneApplication.f8f0c() == 2)
					displayed.fields.add(new Contact.ContactField(8, -1, "1", 0, -1L));
				displayed.fields.add(new Contact.ContactField(9, -1, "1", 0, -1L));
			}
			else
			{
				displayed.fields.add(new Contact.ContactField(13, -1, "1", 0, -1L));
			}
			intent.putExtra(STATE_DISPLAYED_FIELDS, displayed);
		}

		ContextCompat.startActivity(activity, intent,
			options != null? options.toBundle(): null);
	}

	private int saveTempImage()
	{
		// The counter is taken before writing: with counter 3 the bitmap goes to image03.png, 3 is
		// returned and the counter becomes 4. A failed write deletes the file, steps the counter
		// back and returns -1.
		int index = tempImageCounter++;
		String fname = tempImagePath(index);

		Log.v(TAG, "saving temp image: " + fname);

		File file = new File(fname);
		int result;
		try
		{
			OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
			tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			result = index;
		}
		catch(IOException ex)
		{
			file.delete();
			tempImageCounter--;
			result = -1;
		}

		return result;
	}

	/**
	 * Decodes the numbered file into tempBitmap and returns whether a bitmap came out; the file is
	 * deleted even when decoding fails.
	 */
	private boolean loadTempImage(int index)
	{
		String fname = tempImagePath(index);
		Log.v(TAG, "loading temp image: " + fname);

		boolean result;
		File file = new File(fname);
		try
		{
			InputStream is = new FileInputStream(file);
			tempBitmap = BitmapFactory.decodeStream(is);
			result = tempBitmap != null;
			is.close();
		}
		catch(IOException ex)
		{
			result = false;
		}

		file.delete();
		// The counter steps back only when the newest index was loaded, for example index 3 with
		// counter 4 gives counter 3.
		if(index + 1 == tempImageCounter) tempImageCounter--;

		return result;
	}

	private String tempImagePath(int index)
	{
		// The index is padded to at least two digits: 7 gives image07.png and 123 gives
		// image123.png.
		return String.format(Locale.ROOT, "%s/image%02d.png", getCacheDir(), index);
	}

	private void pickImageWithPermission()
	{
		// Picking works only in edit mode, so taps on the picture do nothing while viewing.
		if((uiFlags & PANEL_EDIT_MODE) == 0) return;

		// From API 33 the picker is started without a storage permission; below it
		// WRITE_EXTERNAL_STORAGE is requested first and onRequestPermissionsResult continues.
		if(Build.VERSION.SDK_INT >= 33)
		{
			pickImageFromGallery();
			return;
		}

		if(PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			pickImageFromGallery();
		else
			PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE_PERMISSION);
	}

	private void pickImageFromGallery()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		try
		{
			startActivityForResult(intent, REQUEST_PICK_IMAGE);
		}
		catch(ActivityNotFoundException ex)
		{
			app.showMessage(this, R.string.msgNoAppForAction, false);
		}
	}

	private boolean startCrop(Uri input, Uri output)
	{
		// A presenter size of 0 falls back to the shorter screen side, for example 1080 on a
		// 1080x2340 screen, and the crop is asked for a square of that size.
		int size = presenter.getCropSize();
		if(size == 0) size = Math.min(screenWidth, screenHeight);

		Log.v(TAG, "requested bitmap size: " + size);

		final Intent intent = CropImage.activity(input)
			.setOutputUri(output)
			.setRequestedSize(size, size)
			.getIntent(this);

		try
		{
			startActivityForResult(intent, REQUEST_CROP_IMAGE);
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	private void setEditMode(boolean on)
	{
		if(on)
		{
			uiFlags |= PANEL_EDIT_MODE;
		}
		else
		{
			// Leaving edit mode drops the open action panel, the unsaved bitmap and the soft
			// keyboard, and clears SAVE_UI, EDIT_MODE and AVATAR_CHANGED.
			activePanel = null;
			uiFlags &= ~(PANEL_SAVE_UI | PANEL_EDIT_MODE | PANEL_AVATAR_CHANGED);
			tempBitmap = null;

			View currentFocus = this.getCurrentFocus();
			if(currentFocus != null)
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			}
		}

		invalidateOptionsMenu();

		// Temporarily disable animations
		mainLayout.setLayoutTransition(null);
		// Rows are rebuilt from contact, the last loaded or saved copy, so row edits not yet saved
		// disappear; the transition is off during the rebuild so it is not animated.
		rebuildFields(contact, false, -1);
		mainLayout.setLayoutTransition(layoutTransition);
	}

	private void enableLayoutTransition()
	{
		mainLayout.setLayoutTransition(layoutTransition);
	}

	private void restoreAvatar(int imageIdx)
	{
		// Index -1 asks the presenter for the photo; when a request went out, the shadow and
		// spinner show and avatarRecordId holds the contact id. Otherwise the saved temp image is
		// restored.
		if(imageIdx == -1)
		{
			Contacts.GetUserPicOptions options = presenter.loadPhoto(contact, imageView);
			if(options != null && options.requestSent)
			{
				// Show progress
				avatarRecordId = contact.contactId;
				setAvatarProgress(true);
			}
		}
		else
		{
			if(loadTempImage(imageIdx))
			{
				imageView.setImageBitmap(tempBitmap);
				setAvatarProgress(false);
				avatarRecordId = -1;
			}
		}

		// Cleared so later rebuilds, such as toggling edit mode, keep the picture already shown.
		uiFlags &= ~PANEL_REBUILD_AVATAR;
	}

	private void setAvatarProgress(boolean on)
	{
		View view = findViewById(R.id.userpicShadow);
		view.setVisibility(on? View.VISIBLE: View.GONE);

		view = findViewById(R.id.progressRefreshAvatar);
		view.setVisibility(on? View.VISIBLE: View.GONE);
	}

	private void applyStatusBarColor()
	{
		View appBar = findViewById(R.id.appBar);
		if(appBar == null) return;

		Resources res = getResources();

		// The app bar gets the screen width as height, which makes the header square in portrait.
		ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)appBar.getLayoutParams();
		if(margin != null)
		{
			margin.height = screenWidth;
			appBar.setLayoutParams(margin);
		}

		// From API 21 the navigation bar and collapsing toolbar scrim take the primary color; from
		// API 29 the status bar is transparent without contrast enforcement.
		if(Build.VERSION.SDK_INT >= 21)
		{
			int colorPrimary = ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorPrimary);
			colorPrimary = res.getColor(colorPrimary);

			Window win = getWindow();
			win.setNavigationBarColor(colorPrimary);

			if(Build.VERSION.SDK_INT >= 29)
			{
				win.setStatusBarColor(Color.TRANSPARENT);
				win.setStatusBarContrastEnforced(false);
			}

			CollapsingToolbarLayout cl = (CollapsingToolbarLayout)findViewById(R.id.collapsingToolbar);
			if(cl != null) cl.setStatusBarScrimColor(colorPrimary);
		}
	}

	private void rebuildFields(Contact source, boolean viewMode, int imageIdx)
	{
		LayoutInflater inflater = LayoutInflater.from(this);

		// Remove all views except for the image
		imageView = (ImageView)findViewById(R.id.image);
		// Walking backwards keeps the remaining indices valid while removing; only imageLayout
		// survives.
		for(int idx = mainLayout.getChildCount() - 1; idx >= 0; idx--)
		{
			if(mainLayout.getChildAt(idx) != imageLayout)
				mainLayout.removeViewAt(idx);
		}
		addButton = null;

		// An existing contact is titled by its primary value, or by the empty-name string when
		// that is empty; id 0 gets the new-contact title.
		if(source.contactId != 0)
		{
			String heading = source.findPrimaryValue();
			if(!heading.isEmpty())
			{
				setActionBarTitle(heading);
			}
			else
			{
				setTitle(R.string.emptyName);
			}
		}
		else
			setTitle(R.string.contactNewContact);

		final Contact.FieldTemplate[] actions = presenter.getFieldTemplates();
		// One slot per template, so every group index from resolveGroupIndex fits.
		groupViews = new LinearLayout[actions.length];
		int mode = presenter.getFirstOtherField();

		// The avatar is only reloaded when REBUILD_AVATAR is set, which onCreate and
		// onDiscardChanges arrange.
		if((uiFlags & PANEL_REBUILD_AVATAR) != 0) restoreAvatar(imageIdx);

		if((uiFlags & PANEL_EDIT_MODE) != 0)
		{
			// In edit mode template 1 and every name part get a row even when empty; in view mode
			// template 1 is not built as a row here.
			addFieldViews(inflater, source, 1, true);
			// Fields 2 up to getFirstOtherField() are the name parts. They are always created in edit mode,
			// even when empty.
			for(int idx = 2; idx < mode; idx++)
				addFieldViews(inflater, source, idx, true);
		}
		else
		{
			// In view mode, show only the fields whose key parts have a value
			int markers = 0;
			// Bit n of markers is set when some field of name-part template n has a non-empty
			// value, for example a filled template 3 sets 0x08.
			for(Contact.ContactField entry: (ArrayList<Contact.ContactField>)source.fields)
			{
				if((actions[entry.type].flags & 0x20) != 0 && !entry.value.isEmpty())
					markers |= 1 << entry.type;
			}

			for(int idx = 2; idx < mode; idx++)
			{
				if((markers & (1 << idx)) == 0) continue;
				addFieldViews(inflater, source, idx, false);
			}
		}

		// Fields from getFirstOtherField() upward appear only when the source has a value for them, unless
		// they are checkboxes, which are always considered.
		for(int idx = mode; idx < actions.length; idx++)
		{
			Contact.FieldTemplate action = actions[idx];
			// Checkbox templates are always passed on; addCheckboxField decides whether anything
			// shows.
			if((action.flags & 0x80) != 0)
			{
				// The presenter decides from the loaded contact, not from source, and a checked
				// option here yields a disabled checkbox.
				boolean checked = presenter.isOptionChecked(idx, contact);
				addCheckboxField(inflater, source, idx, checked);
				continue;
			}

			if(action.options != null)
				addTypedFields(inflater, source, idx, false);
			else
				addFieldViews(inflater, source, idx, false);
		}

		// The add-field button goes last and is shown only while updateAddButtonVisibility finds a
		// template without a group.
		if((uiFlags & PANEL_EDIT_MODE) != 0)
		{
			Button button = new Button(this);
			button.setText(R.string.contactAddAnotherField);
			button.setOnClickListener(this::onAddFieldClicked);

			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.CENTER_HORIZONTAL;
			int margin = (int)(16 * density);
			param.setMargins(0, margin, 0, margin);
			button.setLayoutParams(param);

			mainLayout.addView(button, param);
			addButton = button;
			updateAddButtonVisibility();
		}
	}

	private void setActionBarTitle(String title)
	{
		// Falls back to the action bar title when the layout has no collapsing toolbar.
		CollapsingToolbarLayout cl = (CollapsingToolbarLayout)findViewById(R.id.collapsingToolbar);
		if(cl != null)
		{
			cl.setTitle(title);
		}
		else
			getSupportActionBar().setTitle(title);
	}

	private void restoreSpinnerSelection()
	{
		if(pendingSpinner == null) return;

		// The tag still holds the previous position, since onItemSelected returned before storing
		// the custom pick. Marking the tag as set by code lets the resulting callback store the
		// position without marking the contact modified.
		int tag = (Integer)pendingSpinner.getTag();
		int fieldIdx = tag & 0xFFFF;
		pendingSpinner.setTag(fieldIdx | 0xFFFF0000);

		pendingSpinner.setSelection(tag >> 16);
		pendingSpinner = null;
	}

	private void showAddFieldDialog()
	{
		Contact.FieldTemplate[] actions = presenter.getFieldTemplates();

		// Lists only non-checkbox templates from getFirstOtherField() upward that have no group on
		// screen yet.
		final ArrayList indices = new ArrayList();

		final int cp = presenter.getFirstOtherField();
		for(int idx = cp; idx < actions.length; idx++)
		{
			Contact.FieldTemplate action = actions[idx];
			if((action.flags & 0x80) != 0 || groupViews[idx] != null) continue;

			indices.add(idx);
		}

		String[] names = new String[indices.size()];
		final boolean[] ticks = new boolean[indices.size()];

		for(int idx = 0; idx < indices.size(); idx++)
		{
			names[idx] = getString(actions[(Integer)indices.get(idx)].labelRes);
			ticks[idx] = false;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog writes each tick into the ticks array, which addSelectedFields reads when the
		// positive button is pressed.
		builder.setMultiChoiceItems(names, ticks, ContactActivity::ignoreDialogClick);
		builder.setPositiveButton(R.string.contactAddField, (di, which) -> addSelectedFields(this,
			indices, ticks, di, which));
		builder.setCancelable(true);
		builder.setTitle(R.string.contactAddAnotherField);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private static void ignoreDialogClick(DialogInterface dialog, int which, boolean isChecked)
	{
	}

	private void addSelectedFields(AppCompatActivity activity, ArrayList indices, boolean[] ticks,
		DialogInterface dialog, int which)
	{
		Contact.FieldTemplate[] actions = presenter.getFieldTemplates();
		LayoutInflater inflater = LayoutInflater.from(activity);

		for(int idx = 0; idx < indices.size(); idx++)
		{
			if(!ticks[idx]) continue;

			int fieldIdx = (Integer)indices.get(idx);
			// A null source forces one empty row per ticked template.
			if(actions[fieldIdx].options != null)
				addTypedFields(inflater, null, fieldIdx, true);
			else
				addFieldViews(inflater, null, fieldIdx, true);
			// New rows make the screen differ from contact, so they must survive recreation.
			uiFlags |= PANEL_SAVE_UI;
		}

		updateAddButtonVisibility();
	}

	private void addCustomLabel(String label)
	{
		if(pendingSpinner == null) return;

		int tag = (Integer)pendingSpinner.getTag();
		int fieldIdx = tag & 0xFFFF;

		Contact.FieldTemplate action = presenter.getFieldTemplates()[fieldIdx];
		Contact.TypeEntry[] options = action.options;

		ArrayAdapter adapter = (ArrayAdapter)pendingSpinner.getAdapter();
		// More adapter entries than options means a custom label is already there; the list is
		// rebuilt from the options so at most one custom entry exists, always at position
		// options.length.
		if(adapter.getCount() > options.length)
		{
			// Drop a previously added custom label
			adapter.clear();
			for(Contact.TypeEntry entry: options)
				adapter.add(getString(entry.labelRes));
		}
		adapter.add(label);

		// The selection is made by code, so the callback stores it without opening the dialog
		// again.
		pendingSpinner.setTag(fieldIdx | 0xFFFF0000);
		pendingSpinner.setSelection(options.length);
		pendingSpinner = null;
	}

	private void showCustomLabelDialog()
	{
		EditText edit = new AppCompatEditText(this);
		edit.setSingleLine();

		FrameLayout layout = new FrameLayout(this);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		int margin = (int)(20 * density);
		param.leftMargin = param.rightMargin = margin;
		layout.addView(edit, param);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.contactCustomLabelTitle);
		builder.setView(layout);
		// Not cancelable, so only OK or Cancel closes it and the spinner is always either given
		// the label or restored.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.btnOk, (di, which) -> onCustomLabelConfirmed(edit, di, which));
		builder.setNegativeButton(R.string.btnCancel, (di, which) -> onCustomLabelCancelled(di, which));

		AlertDialog dialog = builder.create();
		// OK starts disabled and the watcher enables it once the text is non-empty.
		dialog.setOnShowListener(di -> disablePositiveButton(dialog, di));
		edit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setEnabled(s.length() > 0);
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		dialog.show();
	}

	private static void disablePositiveButton(AlertDialog dialog, DialogInterface di)
	{
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setEnabled(false);
	}

	private void showErrorDialog(int resId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.titleError);
		builder.setMessage(resId);
		builder.setPositiveButton(R.string.btnOk, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void onCustomLabelConfirmed(EditText edit, DialogInterface dialogInterface, int i)
	{
		addCustomLabel(edit.getText().toString());
	}

	private void onCustomLabelCancelled(DialogInterface dialogInterface, int i)
	{
		restoreSpinnerSelection();
	}

	private void markDirty()
	{
		uiFlags |= PANEL_MODIFIED | PANEL_SAVE_UI;
	}

	private void saveAndExit()
	{
		int result = saveContact();
		// A failed save keeps the screen in edit mode with the changes.
		if(result != 1) return;

		if(contact.contactId == 0)
			finish();
		else
			setEditMode(false);
	}

	private int saveContact()
	{
		// Without changes there is nothing to save and the call counts as success.
		if((uiFlags & PANEL_MODIFIED) == 0) return 1;

		// Decide where to show messages
		AppCompatActivity host = contact.contactId != 0? this:
			MainActivity.getInstance();

		// saved receives the stored state from presenter.save and replaces contact on success.
		Contact saved = new Contact();
		// save returns 1 or 2 on success, with 2 meaning no toast; -1 means a validation
		// problem, with the message id in presenter.selection; anything else is a save error.
		int result = presenter.save(contact, saved);

		if(result != 1 && result != 2)
		{
			// Show a message box or a toast
			if(result == -1)
			{
				int resId = presenter.selection;
				// A zero message id shows nothing.
				if(resId != 0) showErrorDialog(resId);
			}
			else
				app.showMessage(host, R.string.msgContactSaveError, true);
		}
		else
		{
			// Both success codes end up as 1, and the name fields are reloaded into the new copy.
			contact = saved;
			if(result != 2)
				app.showMessage(host, R.string.msgContactSaved, false);
			presenter.reloadNameFields(contact);
			result = 1;
		}

		// Keep the 'dirty' flag unless the contact was saved
		if(result == 1) uiFlags &= ~PANEL_MODIFIED;

		return result;
	}

	private void onSaveConfirmed(DialogInterface dialog, int which)
	{
		saveAndExit();
	}

	private void onDiscardChanges(DialogInterface dialog, int which)
	{
		// Discarding on a new contact closes the screen, since there is no stored state to return
		// to.
		if(contact.contactId == 0)
		{
			finish();
			return;
		}

		uiFlags &= ~PANEL_MODIFIED;
		// A changed avatar is reloaded from the presenter, because the rebuild passes image index
		// -1.
		if((uiFlags & PANEL_AVATAR_CHANGED) != 0) uiFlags |= PANEL_REBUILD_AVATAR;
		setEditMode(false);
	}

	private void deleteTempFile()
	{
		// Safe to call repeatedly; tempFile is null after the first call.
		if(tempFile != null)
		{
			Log.v(TAG, "deleting temp file: " + tempFile.getAbsolutePath());

			tempFile.delete();
			tempFile = null;
		}
	}

	/**
	 * Name-part templates map to group 1, checkbox templates to group 2, and others to their own
	 * index, for example 7 stays 7.
	 */
	private static int resolveGroupIndex(Contact.FieldTemplate[] actions, int fieldIdx)
	{
		final int kind = actions[fieldIdx].flags;

		if((kind & 0x20) != 0) return 1;
		if((kind & 0x80) != 0) return 2;

		return fieldIdx;
	}

	private LinearLayout getOrCreateGroup(LayoutInflater inflater, ViewGroup parent, int fieldIdx)
	{
		Contact.FieldTemplate[] actions = presenter.getFieldTemplates();
		final int groupIdx = resolveGroupIndex(actions, fieldIdx);

		// Only the first row of a group creates it; later rows reuse the existing layout.
		LinearLayout layout = groupViews[groupIdx];
		if(layout != null) return layout;

		layout = (LinearLayout)inflater.inflate(R.layout.contact_view_group, mainLayout, false);

		int iconId = actions[fieldIdx].iconRes;
		ImageView imageView = (ImageView)layout.getChildAt(0);
		if(iconId != 0)
			imageView.setImageResource(iconId);
		else
			imageView.setVisibility(View.GONE);

		// In edit mode the name group gets the expand toggle as its third child, which
		// toggleExpandedFields checks for.
		if((uiFlags & PANEL_EDIT_MODE) != 0 && groupIdx == 1)
		{
			resolveTextColor();

			ImageView iv = new ImageView(this);
			Drawable drawable;

			drawable = tintDrawable((uiFlags & PANEL_SHOW_ALL_FIELDS) == 0? R.drawable.expand_more: R.drawable.expand_less, textColor);
			iv.setImageDrawable(drawable);

			iv.setBackgroundDrawable(PhoneApplication.getHighlightDrawable(this, R.attr.colorControlHighlight));

			int btnSize = getResources().getDimensionPixelSize(R.dimen.contactEditButtonSize);
			int imgSize = (int)(24 * density);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(imgSize, imgSize);
			param.gravity = Gravity.TOP;
			// The icon is centered inside the button width: with a 60 px button and a 36 px icon,
			// both margins are 12 px.
			param.leftMargin = (btnSize - imgSize) / 2;
			param.rightMargin = btnSize - imgSize - param.leftMargin;
			layout.addView(iv, param);

			iv.setOnClickListener(this::onExpandClicked);
		}

		groupViews[groupIdx] = layout;

		int index;
		// The checkbox group goes to the end; any other group is inserted after the groups already
		// built with a lower index, slot 2 not counted. With groups 1 and 5 present, group 3 gets
		// index 1.
		if(groupIdx == 2)
			index = parent.getChildCount();
		else
		{
			// Place the group in the right sequence
			index = 0;
			for(int idx = 0; idx < groupViews.length; idx++)
			{
				if(idx == 2) continue;

				if(groupViews[idx] == layout) break;
				if(groupViews[idx] != null) index++;
			}
		}

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.topMargin = (int)(10 * density);
		parent.addView(layout, index, param);

		// The checkbox group always gets a caption, and other groups do in edit mode except the
		// name group.
		if(groupIdx == 2 || ((uiFlags & PANEL_EDIT_MODE) != 0 && groupIdx != 1))
		{
			LinearLayout body = (LinearLayout)groupViews[groupIdx].getChildAt(1);
			View view = inflater.inflate(R.layout.contact_view_group_caption, body, true);
			TextView tv = (TextView)view.findViewById(R.id.fieldType);
			int resId = groupIdx == 2? R.string.contactDataOptions: actions[fieldIdx].labelRes;
			tv.setText(resId);
		}

		return layout;
	}

	private void addFieldToGroup(int fieldIdx)
	{
		ViewGroup group = groupViews[fieldIdx];
		if(group == null) return;
		uiFlags |= PANEL_SAVE_UI;

		group = (LinearLayout)group.getChildAt(1);

		final Contact.FieldTemplate[] actions = presenter.getFieldTemplates();

		// Number of fields with a primary radio, including the new one
		int positionWithinGroup = updatePrimaryVisibility(fieldIdx, +1);
		// flags stays 0, so a row added here is never primary.
		int flags = 0;

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout layout;

		final Contact.TypeEntry[] options = actions[fieldIdx].options;
		if(options != null)
		{
			layout = (LinearLayout)inflater.inflate(R.layout.contact_field_phone, group, false);

			Spinner spinner = (Spinner)layout.findViewById(R.id.phoneType);
			ArrayAdapter adapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item);
			for(Contact.TypeEntry entry: options)
				adapter.add(getString(entry.labelRes));

			// A new typed row starts on the first option.
			setupPhoneSpinner(spinner, adapter, 0, fieldIdx);
		}
		else
			layout = (LinearLayout)inflater.inflate(R.layout.contact_field_multi_text, group, false);

		setupPrimaryRadio(layout, fieldIdx, flags, positionWithinGroup);

		EditText edit = (EditText)layout.findViewById(R.id.edit);
		edit.setInputType(actions[fieldIdx].inputType);

		// Reuses the id of a row of this template removed earlier, or -1.
		long recordId = recycleRecordId(fieldIdx);
		edit.setTag(recordId);
		edit.addTextChangedListener(textWatcher);

		// Inserts above the add button, so the new row lands after the existing rows.
		int index = getInsertIndex(fieldIdx);
		group.addView(layout, index);
		bindRemoveButton(layout, fieldIdx);
	}

	private void addCheckboxField(LayoutInflater inflater, Contact source, int fieldIdx, boolean isChecked)
	{
		Contact.FieldTemplate[] actions = presenter.getFieldTemplates();

		boolean showAll = (uiFlags & PANEL_EDIT_MODE) != 0;
		boolean checked = false;
		long recordId = -1;

		// Only the first field of this template in source counts.
		if(source != null)
		{
			int count = source.fields.size();
			for(int idx = 0; idx < count; idx++)
			{
				Contact.ContactField entry = (Contact.ContactField)source.fields.get(idx);
				if(entry.type != fieldIdx) continue;

				// Any non-empty value except "0" counts as checked, so "1" is checked while "" and
				// "0" are not.
				checked = !entry.value.isEmpty() && !entry.value.equals("0");
				recordId = entry.dataId;
				break;
			}
		}

		// View mode shows only checked options, as a plain label.
		if(!showAll && !checked) return;

		LinearLayout layout = getOrCreateGroup(inflater, mainLayout, fieldIdx);
		layout = (LinearLayout)layout.getChildAt(1);

		int id = showAll? R.layout.contact_field_check: R.layout.contact_view_field_check;
		View view = inflater.inflate(id, layout, true);
		// inflate with attachToRoot returns the parent, so the new view is taken as its last
		// child.
		view = layout.getChildAt(layout.getChildCount() - 1);

		if(showAll)
		{
			CheckBox cb = (CheckBox)view;
			cb.setText(actions[fieldIdx].labelRes);

			CheckboxTag tag = new CheckboxTag();
			tag.fieldIdx = fieldIdx;
			tag.recordId = recordId;

			cb.setTag(tag);
			cb.setChecked(checked);
			if(isChecked) cb.setEnabled(false);
			cb.setOnCheckedChangeListener(this);
		}
		else
		{
			TextView tv = (TextView)view;
			tv.setText(actions[fieldIdx].labelRes);
		}
	}

	private void addFieldViews(LayoutInflater inflater, Contact source, int fieldIdx, boolean forceCreate)
	{
		Contact.FieldTemplate[] actions = presenter.getFieldTemplates();

		final boolean editMode = (uiFlags & PANEL_EDIT_MODE) != 0;

		final int kind = actions[fieldIdx].flags;
		int k = 0;
		int fc = 0;
		int first = -1;
		if(source != null)
		{
			fc = source.fields.size();
			// Templates with flag 0x01 show one row per matching field. Others show one row at
			// most: the first primary field if its value is non-empty, otherwise the first
			// non-empty field before the first primary one. For [non-primary "x", primary ""] the
			// row shows "x".
			if((kind & 0x01) != 0)
			{
				for(int j = 0; j < fc; j++)
					if(((Contact.ContactField)source.fields.get(j)).type == fieldIdx) k++;
			}
			else
			{
				for(int j = 0; j < fc; j++)
				{
					Contact.ContactField field = (Contact.ContactField)source.fields.get(j);
					int fieldType = field.type;
					int fieldFlags = field.flags & 1;
					String fieldValue = field.value;
					if(fieldType != fieldIdx) continue;

					if(fieldFlags != 0)
					{
						// A non-empty primary field is shown instead of the rest
						if(fieldValue != null && !fieldValue.isEmpty())
						{
							k = 1;
							first = j;
						}
						break;
					}

					// Otherwise the first non-empty field is shown
					if(fieldValue != null && !fieldValue.isEmpty())
					{
						if(first == -1) first = j;
						k = 1;
					}
				}
			}
		}

		// Without a value nothing is built unless forced, in which case a single empty primary row
		// with data id -1 is built.
		if(k == 0)
		{
			if(!forceCreate) return;
			fc = 1;
		}
		else
			forceCreate = false;

		LinearLayout layout = getOrCreateGroup(inflater, mainLayout, fieldIdx);
		layout = (LinearLayout)layout.getChildAt(1);

		int viewId;
		int n = 0;
		// Rows are inserted from here on, above an existing add button.
		int index = getInsertIndex(fieldIdx);
		for(int j = 0; j < fc; j++)
		{
			LinearLayout vl;
			Contact.ContactField c;
			long dataId;
			int flags;

			if(!forceCreate)
			{
				// With a chosen field, every pass reads that same field and the loop stops after
				// one row since k is 1.
				c = (Contact.ContactField)source.fields.get(first != -1? first: j);
				if(c.type != fieldIdx) continue;
				dataId = c.dataId;
				flags = c.flags;
			}
			else
			{
				c = null;
				dataId = -1;
				flags = 1;
			}

			// Flag 0x08 selects the single-text layout with a caption and no remove button.
			if(editMode)
				viewId = (kind & 0x08) != 0? R.layout.contact_field_text: R.layout.contact_field_multi_text;
			else
				viewId = R.layout.contact_view_field_typed;
			vl = (LinearLayout)inflater.inflate(viewId, mainLayout, false);
			layout.addView(vl, index++);

			if(editMode)
			{
				if(fieldIdx == 1 || (kind & 0x20) != 0)
				{
					int visibility = fieldIdx == 1? View.VISIBLE: View.GONE;
					// The XOR swaps VISIBLE (0) and GONE (8): template 1 shows and parts hide by
					// default, and SHOW_ALL_FIELDS reverses this.
					if((uiFlags & PANEL_SHOW_ALL_FIELDS) != 0) visibility ^= View.VISIBLE | View.GONE;
					vl.setVisibility(visibility);
				}

				setupPrimaryRadio(vl, fieldIdx, flags, k);

				if(viewId == R.layout.contact_field_text)
				{
					TextView tv = (TextView)vl.findViewById(R.id.fieldType);
					tv.setText(actions[fieldIdx].labelRes);
					tv.setTag(fieldIdx);
				}

				EditText edit = (EditText)vl.findViewById(R.id.edit);
				if(!forceCreate) edit.setText(c.value);

				int inputType = actions[fieldIdx].inputType;
				if((kind & 0x40) != 0) inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				edit.setInputType(inputType);

				Object tag;
				// Name rows share source.groupIds as their tag so onFieldsAdded emits one field
				// per group id; other rows carry a Long data id.
				if(fieldIdx != 1 && (kind & 0x20) == 0)
					tag = dataId != -1? dataId: recycleRecordId(fieldIdx);
				else
					tag = source.groupIds;

				edit.setTag(tag);
				edit.addTextChangedListener(textWatcher);

				if((kind & 0x08) == 0) bindRemoveButton(vl, fieldIdx);
			}
			else
			{
				// The view row shows the template label above the value, then the primary dot and
				// the actions.
				TextView tv = (TextView)vl.findViewById(R.id.phoneType);
				tv.setText(getString(actions[fieldIdx].labelRes));

				tv = (TextView)vl.findViewById(R.id.phoneData);
				if((kind & 0x40) != 0) tv.setSingleLine(false);
				tv.setText(c.value);
				addPrimaryDot(vl, fieldIdx, flags);

				ViewGroup viewActionLayout = (ViewGroup)vl.findViewById(R.id.layContactField);
				addContactActions(viewActionLayout, c, inflater);
			}

			n++;
			if(n == k) break;
		}

		// Templates with flag 0x01 get an add button after their rows in edit mode.
		if(editMode && (kind & 0x01) != 0) addAddButton(layout, index, fieldIdx);
	}

	private void addTypedFields(LayoutInflater inflater, Contact source, int fieldIdx, boolean forceCreate)
	{
		Contact.FieldTemplate[] actions = presenter.getFieldTemplates();

		final boolean editMode = (uiFlags & PANEL_EDIT_MODE) != 0;
		final int kind = actions[fieldIdx].flags;

		int k = 0;
		int fc = 0;
		if(source != null)
		{
			fc = source.fields.size();
			// Every field of this template in source gets a row, so k counts them all.
			for(int j = 0; j < fc; j++)
				if(((Contact.ContactField)source.fields.get(j)).type == fieldIdx) k++;
		}

		if(k == 0)
		{
			if(!forceCreate) return;
			fc = 1;
		}
		else
			forceCreate = false;

		LinearLayout layout = getOrCreateGroup(inflater, mainLayout, fieldIdx);
		layout = (LinearLayout)layout.getChildAt(1);

		long dataId;
		int flags;
		int n = 0;
		int index = getInsertIndex(fieldIdx);
		for(int idx = 0; idx < fc; idx++)
		{
			Contact.ContactField entry;
			String label = null;

			if(!forceCreate)
			{
				entry = (Contact.ContactField)source.fields.get(idx);
				if(entry.type != fieldIdx) continue;
				dataId = entry.dataId;
				flags = entry.flags;
			}
			else
			{
				dataId = -1;
				entry = null;
				flags = 1;
			}

			int resId = editMode? R.layout.contact_field_phone: R.layout.contact_view_field_typed;
			LinearLayout vl = (LinearLayout)inflater.inflate(resId, mainLayout, false);
			layout.addView(vl, index++);

			Contact.TypeEntry[] options = actions[fieldIdx].options;
			if(editMode)
			{
				Spinner spinner = (Spinner)vl.findViewById(R.id.phoneType);
				ArrayAdapter adapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item);

				int selIdx = 0;
				for(int j = 0; j < options.length; j++)
				{
					adapter.add(getString(options[j].labelRes));

					// The spinner starts on the option whose typeId matches the field subtype, or
					// on position 0 when none does.
					if(entry != null && options[j].typeId == entry.subtype)
						selIdx = j;
				}

				if(entry != null && entry.label != null)
				{
					// A custom label which is not in the default list
					adapter.add(entry.label);
					selIdx = options.length;
				}

				setupPhoneSpinner(spinner, adapter, selIdx, fieldIdx);
				setupPrimaryRadio(vl, fieldIdx, flags, k);

				EditText edit = (EditText)vl.findViewById(R.id.edit);
				if(!forceCreate) edit.setText(entry.value);
				edit.setInputType(actions[fieldIdx].inputType);

				// New rows reuse a removed id of this template when there is one.
				if(dataId == -1) dataId = recycleRecordId(fieldIdx);
				edit.setTag(dataId);
				edit.addTextChangedListener(textWatcher);

				bindRemoveButton(vl, fieldIdx);
			}
			else
			{
				TextView tv = (TextView)vl.findViewById(R.id.phoneType);
				// The label is the custom one, else the matching option's label, else the
				// unknown-type string formatted with the subtype.
				label = entry.label;
				if(label == null)
				{
					for(Contact.TypeEntry option: options)
					{
						if(option.typeId != entry.subtype) continue;

						label = getString(option.labelRes);
						break;
					}
				}
				if(label == null)
				{
					label = getString(R.string.contactTypeUnknown, entry.subtype);
				}
				// When the presenter finds an account name for the field's extra, it is appended
				// after a bullet.
				String extra = presenter.findAccountName(entry.extra, this);
				if(extra != null) label = label + " \u2022 " + extra;
				tv.setText(label);

				tv = (TextView)vl.findViewById(R.id.phoneData);
				tv.setText(entry.value);

				ViewGroup viewActionLayout = (ViewGroup)vl.findViewById(R.id.layContactField);
				addContactActions(viewActionLayout, entry, inflater);

				addPrimaryDot(vl, fieldIdx, flags);
			}

			n++;
			if(n == k) break;
		}

		if(editMode && (kind & 0x01) != 0) addAddButton(layout, index, fieldIdx);
	}

	private int getInsertIndex(int fieldIdx)
	{
		int actionFlags = presenter.getFieldTemplates()[fieldIdx].flags;
		// Name parts live in group 1, so their insert index is computed there.
		if((actionFlags & 0x20) != 0) fieldIdx = 1;

		ViewGroup fieldGroup = groupViews[fieldIdx];
		if(fieldGroup == null) return 0;

		fieldGroup = (LinearLayout)fieldGroup.getChildAt(1);
		int childCount = fieldGroup.getChildCount();

		// In edit mode a body holding an add button returns one less than its child count: with 3
		// rows and the button, 3.
		if((uiFlags & PANEL_EDIT_MODE) != 0 && fieldGroup.findViewById(R.id.btnAdd) != null)
			return childCount - 1;

		return childCount;
	}

	private void addAddButton(ViewGroup layout, int groupIndex, final int fieldIdx)
	{
		resolveTextColor();

		ImageButton button = new ImageButton(this);
		button.setImageResource(R.drawable.add_circle);
		button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		button.setBackgroundDrawable(PhoneApplication.getHighlightDrawable(this, R.attr.colorControlHighlight));
		button.setContentDescription(getString(R.string.contactAddField));
		// The id lets getInsertIndex find the button and keep new rows above it.
		button.setId(R.id.btnAdd);
		button.setOnClickListener((view) -> onAddButtonClicked(fieldIdx, view));

		LinearLayout alignmentLayout = new LinearLayout(this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		alignmentLayout.setLayoutParams(param);
		alignmentLayout.setOrientation(LinearLayout.VERTICAL);

		int size = getResources().getDimensionPixelSize(R.dimen.contactEditButtonSize);
		param = new LinearLayout.LayoutParams(size, size);
		param.gravity = Gravity.RIGHT;

		alignmentLayout.addView(button, param);
		layout.addView(alignmentLayout, groupIndex);
	}

	private void addPrimaryDot(ViewGroup layout, int fieldIdx, int flags)
	{
		final Contact.FieldTemplate actions[] = presenter.getFieldTemplates();
		// Drawn only for primary fields of templates that support primary.
		if(!supportsPrimary(actions[fieldIdx].flags) || (flags & 1) == 0) return;
		ViewGroup step = (ViewGroup)layout.findViewById(R.id.layPhoneData);

		ImageView iv = new ImageView(this);
		Drawable drawable = ThemeAttrResolver.getTintedDrawable(this, R.drawable.dot, R.attr.colorContrastPrimary);

		iv.setImageDrawable(drawable);
		step.addView(iv);

		LinearLayout.LayoutParams par = (LinearLayout.LayoutParams)iv.getLayoutParams();
		if(par == null)
			par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int size = (int)(12 * density);
		// A negative left margin equal to the width shifts the dot left by its own width.
		par.leftMargin = -size;
		par.width = size;
		par.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
		iv.setLayoutParams(par);
		iv.setMinimumWidth(par.width);
	}

	private void addContactActions(ViewGroup layout, Contact.ContactField entry, LayoutInflater inflater)
	{
		final String value = entry.value;
		final ContactEditorBase.ContactChoice choice = presenter.makeChoice(entry);
		// Each set bit n of the presenter's mask is an action with icon iconIds[n] and action code
		// 1 << n for performAction. Bit 0x04 is always dropped, and bit 0x08 is kept only with
		// feature flag 0x20.
		int flags = choice.id & ~0x04;
		if((app.getFeatureFlags() & 0x20) == 0) flags &= ~0x08;

		View iconView;
		ViewGroup[] bulkViews = null;
		int color = 0;

		final String label = choice.label;
		for(int idx = 0; idx < ContactEditorBase.iconIds.length; idx++)
		{
			final int mask = 1 << idx;
			if((flags & mask) == 0) continue;

			// One set bit gives an inline icon: 0x10 passes this test, while 0x03 does not and
			// uses the panel.
			if(((flags - 1) & flags) == 0)
			{
				// A single action is shown as an icon next to the value
				if(color == 0)
				{
					color = ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorAccent);
					color = getResources().getColor(color);
				}

				iconView = new ImageView(this);
				((ImageView)iconView).setImageResource(ContactEditorBase.iconIds[idx]);
				((ImageView)iconView).setColorFilter(color, PorterDuff.Mode.SRC_IN);

				layout.addView(iconView);

				LinearLayout.LayoutParams par = (LinearLayout.LayoutParams)iconView.getLayoutParams();
				if(par == null) par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				par.leftMargin = (int)(8 * density);
				par.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
				iconView.setLayoutParams(par);
			}
			else
			{
				// The panel is inflated once per row, using the alternative layout when bit 0x10
				// is set; each button is matched to its action by its position in buttonIds, and
				// buttons with an id not in that list are hidden.
				if(bulkViews == null)
				{
					bulkViews = new ViewGroup[ContactEditorBase.iconIds.length];

					LinearLayout cl = (LinearLayout)layout.findViewById(R.id.layContactFieldVertical);
					int layoutId = (flags & 0x10) != 0? R.layout.contact_actions_int:
						R.layout.contact_actions;
					LinearLayout bl = (LinearLayout)inflater.inflate(layoutId, cl, false);

					int count = bl.getChildCount();
					for(int idx2 = 0; idx2 < count; idx2++)
					{
						View btn = bl.getChildAt(idx2);
						int id = btn.getId();
						if(id == View.NO_ID) continue;

						int idx3 = 0;
						for(; idx3 < ContactEditorBase.buttonIds.length; idx3++)
						{
							if(ContactEditorBase.buttonIds[idx3] == id) break;
						}
						if(idx3 == ContactEditorBase.buttonIds.length) idx3 = -1;

						if(idx3 != -1)
							bulkViews[idx3] = (ViewGroup)btn;
						else
							btn.setVisibility(View.GONE);
					}

					// Only the first panel built is open; tapping a row's caption area toggles its
					// own panel.
					if(activePanel == null)
						activePanel = bl;
					else
						bl.setVisibility(View.GONE);

					cl.addView(bl);
					cl.setOnClickListener((v) -> onCaptionClicked(bl, v));
				}
				// A bit without a matching panel button gets no click handler.
				iconView = bulkViews[idx] != null? (ImageView)bulkViews[idx].findViewById(R.id.ivAction): null;
			}

			if(iconView != null) iconView.setOnClickListener((v) -> onActionClicked(mask, label, value, v));
		}

		if(bulkViews != null)
		{
			// Panel buttons whose bit is not set are hidden.
			for(int idx2 = 0; idx2 < bulkViews.length; idx2++)
			{
				View bv = bulkViews[idx2];
				if((1 << idx2 & flags) == 0 && bv != null) bv.setVisibility(View.GONE);
			}
		}
	}

	private void setupPhoneSpinner(Spinner spinner, ArrayAdapter adapter, int selIdx, int fieldIdx)
	{
		adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Marks the initial selection as made by code, so building the row does not mark the
		// contact modified.
		spinner.setTag(fieldIdx | 0xFFFF0000);
		spinner.setOnItemSelectedListener(this);
		spinner.setSelection(selIdx);
	}

	private void setupPrimaryRadio(ViewGroup vl, int fieldIdx, int flags, int positionWithinGroup)
	{
		RadioButton rb = (RadioButton)vl.findViewById(R.id.isPrimary);
		if(rb == null) return;

		if(!supportsPrimary(presenter.getFieldTemplates()[fieldIdx].flags))
		{
			rb.setVisibility(View.GONE);
			return;
		}

		// The radio hides when the template lacks primary support or when the group has one row or
		// fewer.
		rb.setChecked((flags & 1) != 0);
		rb.setOnClickListener((view) -> onPrimaryClicked(fieldIdx, view));

		// Hide the radio when there is only one field
		if(positionWithinGroup <= 1) rb.setVisibility(View.GONE);
	}

	private void bindRemoveButton(ViewGroup layout, final int fieldIdx)
	{
		resolveTextColor();

		ImageButton removeBtn = (ImageButton)layout.findViewById(R.id.btnRemove);
		removeBtn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		removeBtn.setBackgroundDrawable(PhoneApplication.getHighlightDrawable(this, R.attr.colorControlHighlight));
		removeBtn.setOnClickListener((view) -> onRemoveClicked(layout, fieldIdx, view));
	}

	private boolean supportsPrimary(int kind)
	{
		// True only with bit 0x01 set and bit 0x10 clear: 0x01 gives true, 0x11 and 0x10 give
		// false.
		return (kind & 0x11) == 1;
	}

	private void updateAddButtonVisibility()
	{
		final Contact.FieldTemplate[] actions = presenter.getFieldTemplates();

		// Show the button only while some field can still be added
		boolean hasMore = false;
		final int total = actions.length;
		for(int idx = presenter.getFirstOtherField(); idx < total; idx++)
		{
			if((actions[idx].flags & 0x80) != 0 || groupViews[idx] != null) continue;

			hasMore = true;
			break;
		}

		// The add-field button shows only while some non-checkbox field from getFirstOtherField() up has no
		// group yet.
		addButton.setVisibility(hasMore? View.VISIBLE: View.GONE);
	}

	private int updatePrimaryVisibility(int fieldIdx, int px)
	{
		// px is +1 when a row is being added and -1 when one is about to be removed; the return
		// value is the new row count. Templates without primary support return 0 at once.
		if(!supportsPrimary(presenter.getFieldTemplates()[fieldIdx].flags)) return 0;

		final ViewGroup layout = (LinearLayout)groupViews[fieldIdx].getChildAt(1);
		int count = layout.getChildCount();
		int numPhones = 0;
		int index = -1; // first field with a radio

		for(int idx = 0; idx < count; idx++)
		{
			View vl = layout.getChildAt(idx);
			if(vl.findViewById(R.id.isPrimary) == null) continue;

			numPhones++;
			if(index < 0) index = idx;
		}

		int total = numPhones + px;
		if(total == 0) return total;

		int visibility;
		// Radios appear when going from one row to two and disappear when dropping to one; any
		// other change leaves them alone. Removing one of two rows gives total 1, so all radios
		// from the first one on are hidden, including the row about to go.
		if(numPhones != 1 || px <= 0)
		{
			if(total != 1 || px >= 0) return total;

			visibility = View.GONE;
		}
		else
			visibility = View.VISIBLE;

		for(int idx = index; idx < count; idx++)
		{
			View vl = layout.getChildAt(idx);

			// Update radio visibility
			RadioButton rb = (RadioButton)vl.findViewById(R.id.isPrimary);
			if(rb != null) rb.setVisibility(visibility);
		}

		return total;
	}

	private void onPrimaryChanged(RadioButton v, int fieldIdx)
	{
		// Only a newly checked radio matters; the others in the group are unchecked, giving one
		// primary per group.
		if(!v.isChecked()) return;

		final LinearLayout layout = (LinearLayout)groupViews[fieldIdx].getChildAt(1);
		int count = layout.getChildCount();

		for(int idx = 0; idx < count; idx++)
		{
			View vl = layout.getChildAt(idx);

			CompoundButton rb = (RadioButton)vl.findViewById(R.id.isPrimary);
			if(rb == null || rb == v) continue;
			rb.setChecked(false);
		}

		markDirty();
	}

	private void onExpandClicked(View v)
	{
		toggleExpandedFields();
	}

	private void toggleExpandedFields()
	{
		final Contact.FieldTemplate[] actions = presenter.getFieldTemplates();

		// Relies on the name group body holding one row per template in template order: template 1
		// first, then the name parts.
		uiFlags ^= PANEL_SHOW_ALL_FIELDS;

		ViewGroup group = groupViews[1];
		ViewGroup layout = (LinearLayout)group.getChildAt(1);

		// Switch between the full name and its parts
		int child = 0;
		for(int idx = 1; ; idx++)
		{
			int mask = (actions[idx].flags & 0x20);
			int visibility = View.GONE;
			if(mask != 0)
			{
				if((uiFlags & PANEL_SHOW_ALL_FIELDS) != 0) visibility = View.VISIBLE;
			}
			else
			{
				// The first non-name template after template 1 ends the walk.
				if(idx != 1) break;
				if((uiFlags & PANEL_SHOW_ALL_FIELDS) == 0) visibility = View.VISIBLE;
			}

			layout.getChildAt(child++).setVisibility(visibility);
		}

		// Only the edit-mode name group has the expand icon as a third child.
		if(group.getChildCount() != 3) return;

		resolveTextColor();

		ImageView iv = (ImageView)group.getChildAt(2);
		Drawable drawable;
		// From API 21 a visible icon plays the animated arrow for this change; otherwise the
		// static arrow for the new state is set.
		if(Build.VERSION.SDK_INT >= 21 && iv.getVisibility() == View.VISIBLE)
		{
			drawable = tintDrawable((uiFlags & PANEL_SHOW_ALL_FIELDS) != 0? R.drawable.expand_more_anim: R.drawable.expand_less_anim, textColor);
			((Animatable)drawable).start();
		}
		else
		{
			drawable = tintDrawable((uiFlags & PANEL_SHOW_ALL_FIELDS) == 0? R.drawable.expand_more: R.drawable.expand_less, textColor);
		}
		iv.setImageDrawable(drawable);
	}

	private Drawable tintDrawable(int resId, int color)
	{
		Drawable d = AppCompatResources.getDrawable(this, resId);
		d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		return d;
	}

	private void resolveTextColor()
	{
		// Resolved once per instance and reused until onDestroy resets it.
		if(textColor != 0) return;
		textColor = ThemeAttrResolver.getThemeTextColor(getTheme(), android.R.attr.textAppearanceSmall);
	}

	/**
	 * action is one bit from addContactActions; phone carries the presenter's label for the entry.
	 * The activity finishes after a call, message or walkie-talkie action, and after an intent
	 * starts; an intent that cannot start keeps it open.
	 */
	private void performAction(int action, String phone, String value)
	{
		MessagingManager mm = app.getMessagingManager();

		Intent intent = null;

		switch(action)
		{
		// Calls go through the default account; a negative account id shows the no-account error
		// and a new contact without an id does nothing.
		case 1:
			int targetContact = contact.contactId;
			if(targetContact == 0) return;
			int slotId = app.accountManager.getDefaultAccountId();
			if(slotId < 0)
			{
				app.showNoAccountError(this, 0);
				return;
			}
			PhoneApplication.CallTarget target = new PhoneApplication.CallTarget(targetContact,
				value, slotId);
			app.startCall(this, target);
			break;

		case 2:
			if(mm.openCallTarget(this, contact.contactId, contact.findPrimaryValue(), value))
				MessagingManager.startMessagesActivity(this);
			break;

		case 8:
			mm.startWalkieTalkie(this, contact.contactId, contact.findPrimaryValue(), value);
			break;

		case 16:
			intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + value));
			break;

		case 32:
			intent = new Intent(Intent.ACTION_SENDTO);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setDataAndType(Uri.parse("sms:" + value), "vnd.android-dir/mms-sms");
			break;

		case 64:
			intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null));
			break;

		case 128:
			if(!value.startsWith("http://") && !value.startsWith("https://"))
				value = "http://" + value;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
			break;

		case 256:
			if(phone == null) return;

			// Builds an imto Uri with the label as authority and the value as path; a null label
			// does nothing.
			Uri uri = new Uri.Builder().scheme("imto").authority(phone).appendPath(value).build();
			intent = new Intent(Intent.ACTION_SENDTO, uri);
			break;

		case 512:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(value)));
			break;

		default:
			return;
		}

		if(intent != null && !tryStartActivity(intent)) return;

		finish();
	}

	/**
	 * A missing handler shows a message; any other start failure returns false without one.
	 */
	private boolean tryStartActivity(Intent intent)
	{
		try
		{
			startActivity(intent);
			return true;
		}
		catch(ActivityNotFoundException ex)
		{
			app.showMessage(this, R.string.msgNoAppForAction, false);
		}
		catch(Exception ex)
		{
			return false;
		}

		return false;
	}

	// Event handlers

	private void onActionClicked(int action, String phone, String value, View view)
	{
		performAction(action, phone, value);
	}

	private void onRemoveClicked(ViewGroup layout, int fieldIdx, View view)
	{
		removeField(layout, fieldIdx);
	}

	private void removeField(ViewGroup layout, int fieldIdx)
	{
		// Radios are updated while the row is still counted, so the -1 in updatePrimaryVisibility
		// gives the count after removal.
		updatePrimaryVisibility(fieldIdx, -1);
		uiFlags |= PANEL_SAVE_UI;

		LinearLayout groupLayout = groupViews[fieldIdx];
		groupLayout = (LinearLayout)groupLayout.getChildAt(1);
		groupLayout.removeView(layout);

		// Only rows with a Long id other than -1 keep their id for reuse and mark the contact
		// modified; name rows carry a list and store nothing.
		Object tag = layout.findViewById(R.id.edit).getTag();
		long recordId = tag instanceof Long? (long)tag: -1;

		if(recordId != -1)
		{
			Log.v(TAG, "saving record id " + recordId);

			if(deletedRecords == null) deletedRecords = new ArrayList();
			DeletedRecord record = new DeletedRecord();
			record.fieldIdx = fieldIdx;
			record.recordId = recordId;
			deletedRecords.add(record);
			markDirty();
		}

		// Remove the whole group when no fields are left
		if(groupLayout.getChildCount() <= 2)
		{
			// The check counts every child of the body, so a body left with only its caption and
			// add button counts as empty.
			mainLayout.removeView(groupViews[fieldIdx]);
			groupViews[fieldIdx] = null;

			updateAddButtonVisibility();
		}
	}

	private long recycleRecordId(int fieldIdx)
	{
		long recordId;

		// Ids are reused in removal order: after removing rows 11 and then 12 of one template, the
		// next added row gets 11.
		if(deletedRecords != null)
		{
			for(int idx = 0; idx < deletedRecords.size(); idx++)
			{
				DeletedRecord record = (DeletedRecord)deletedRecords.get(idx);
				if(record.fieldIdx != fieldIdx) continue;

				deletedRecords.remove(idx);
				recordId = record.recordId;
				Log.v(TAG, "recycling record id " + recordId);

				return recordId;
			}
		}

		recordId = -1;

		return recordId;
	}

	private void onPrimaryClicked(int fieldIdx, View view)
	{
		onPrimaryChanged((RadioButton)view, fieldIdx);
	}

	private void onAddButtonClicked(int fieldIdx, View view)
	{
		addFieldToGroup(fieldIdx);
	}

	private void onCaptionClicked(LinearLayout layout, View view)
	{
		toggleActivePanel(layout);
	}

	private void toggleActivePanel(View panel)
	{
		// Tapping the open panel closes it and leaves none open; tapping another closes the open
		// one first.
		if(panel == activePanel)
		{
			panel.setVisibility(View.GONE);
			panel = null;
		}
		else
		{
			if(activePanel != null) activePanel.setVisibility(View.GONE);
			panel.setVisibility(View.VISIBLE);
		}
		activePanel = panel;
	}

	private void onAddFieldClicked(View view)
	{
		showAddFieldDialog();
	}

	private void onImageClicked(View v)
	{
		pickImageWithPermission();
	}
}
