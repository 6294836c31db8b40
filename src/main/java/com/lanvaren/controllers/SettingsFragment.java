/*
 * Shows and edits the user's match preferences: which genders they like, an age range, a distance
 * step and two notification switches. onCreate copies the static settings into fields and records
 * each value as the baseline for analytics. onCreateView binds the widgets, shows those values
 * with setPreferences and only then attaches listeners. The listeners update the fields and set
 * change flags. On every onPause, packAllPreferences builds a new Settings from the fields, sends
 * an analytics event for each tracked value that differs from its baseline, and passes the result
 * to the host activity, which must implement OnFragmentInteractionListener.
 */
package com.lanvaren.controllers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;
import org.florescu.android.rangeseekbar.RangeSeekBar;
import com.lanvaren.manager.AnalyticsLanvaren;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.object_repository.Settings;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SettingsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends PreferenceFragment {

	/**
	 * Callbacks the host activity must provide: onAttach casts the activity to this type, onPause
	 * delivers the rebuilt settings, and the log-out and delete frames call the other two methods.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Settings settings);

		public void logOutFromFacebook();

		public void deleteBleenker();
	}

	/**
	 * Static, so every instance shares it: newInstance sets it, onCreate reads it, and
	 * packAllPreferences replaces it with a new object on each pause.
	 */
	public static Settings settings;
	private OnFragmentInteractionListener mListener;
	private FrameLayout logOutFrame, privacyPolicy;
	private LinearLayout maleClickable, femaleClickable;
	/**
	 * Once the user has tapped either icon, swapImage never leaves both of these false; the values
	 * loaded from settings are taken as they are.
	 */
	private boolean isMaleActive, isFemaleActive;
	private RangeSeekBar<Integer> seekBarAge;
	private SeekBar seekBarDistance;
	private ImageView male, female;
	/**
	 * distanceProgress is the seek bar step from 0 to 7, where 7 is "doesn't matter"; changesTap
	 * is increased on each gender tap.
	 */
	private int distanceProgress, changesTap;
	private Switch chatMessages, newMatches;
	private TextView maleText, femaleText, ageText, distanceText;
	private boolean chatMessagesValues, newMatchesValue;
	/**
	 * distanceValue is the stored maximum distance in km and serves only as the first oldDistance
	 * baseline.
	 */
	private int ageRangeMin, ageRangeMax, distanceValue;
	private TextView versionCodeApp;
	/**
	 * Baselines for analytics: the value most recently reported, or the onCreate value if none has
	 * been reported yet.
	 */
	private boolean oldNotifyMatch = false;
	private boolean oldNotifyChat = false;
	private boolean oldDoesNotMatter = false;
	/**
	 * Set by the listeners; only isDoesNotMatterChange is reset in packAllPreferences, so the
	 * others rely on the baseline comparison to avoid resending an unchanged value.
	 */
	private boolean isMinAgeChange;
	private boolean isMaxAgeChange;
	private boolean isDistanceChange;
	private boolean isNotifyMatchChange;
	private boolean isNotifyChatChange;
	private boolean isDoesNotMatterChange;
	private int oldMinAge;
	private int oldMaxAge;
	private int oldDistance;
	private FrameLayout deleteFrame;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 *
	 * @return A new instance of fragment SettingsFragment.
	 */
	public static SettingsFragment newInstance(Settings settingsPref) {
		SettingsFragment myFragment = new SettingsFragment();
		// The settings go into the static field, not into the arguments bundle, so the bundle
		// passed to setArguments is empty.
		settings = settingsPref;

		Bundle args = new Bundle();
		myFragment.setArguments(args);

		return myFragment;
	}

	public SettingsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This copies the settings into fields. onCreate runs before onCreateView, so
		// setPreferences shows these values. A fragment the system restores in a new process
		// reads them from the stored user.
		if (settings == null)
			settings = new BleenkerManager(getActivity()).getUserBleenker().getSettings();
		isMaleActive = settings.getLikeMale();
		isFemaleActive = settings.getLikeFemale();
		chatMessagesValues = settings.getNotifyChat();
		newMatchesValue = settings.getNotifyMatch();
		ageRangeMin = settings.getMinAge();
		ageRangeMax = settings.getMaxAge();
		distanceValue = settings.getMaxDistance();
		distanceProgress = settings.getProgressDistance();
		changesTap = 0;
		// Step 7 is the "doesn't matter" choice in setDistance, so this records whether the saved
		// setting started there.
		if (distanceProgress != 7)
			oldDoesNotMatter = false;
		else
			oldDoesNotMatter = true;

		// Deltas reported in packAllPreferences are measured from these values, for example a
		// saved distance of 50 km against a new one of 100 km sends +50.
		oldDistance = distanceValue;
		oldMinAge = ageRangeMin;
		oldMaxAge = ageRangeMax;
		oldNotifyChat = chatMessagesValues;
		oldNotifyMatch = newMatchesValue;

		isDoesNotMatterChange = false;
		isDistanceChange = false;
		isMinAgeChange = false;
		isMaxAgeChange = false;
		isNotifyMatchChange = false;
		isNotifyChatChange = false;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container,
				false);

		ImageView logoLanvaren = (ImageView) view.findViewById(R.id.lanvarenLogo);
		logOutFrame = (FrameLayout) view.findViewById(R.id.logOutFrame);
		deleteFrame = (FrameLayout) view.findViewById(R.id.deleteFrame);
		seekBarAge = (RangeSeekBar<Integer>) view
				.findViewById(R.id.seekBarAge);
		newMatches = (Switch) view.findViewById(R.id.newMactchesSwitch);
		chatMessages = (Switch) view.findViewById(R.id.chatMessagesSwitch);
		maleClickable = (LinearLayout) view.findViewById(R.id.menClickable);
		femaleClickable = (LinearLayout) view.findViewById(R.id.womenClickable);
		ageText = (TextView) view.findViewById(R.id.ageRangeText);
		// The range is set before setPreferences selects the saved minimum and maximum, so those
		// values fall within 18 to 75.
		seekBarAge.setRangeValues(18, 75);
		seekBarDistance = (SeekBar) view.findViewById(R.id.seekDistance);
		maleText = (TextView) view.findViewById(R.id.maleText);
		femaleText = (TextView) view.findViewById(R.id.femaleText);
		privacyPolicy = (FrameLayout) view.findViewById(R.id.privacyPolicy);
		distanceText = (TextView) view.findViewById(R.id.distanceText);
		male = (ImageView) view.findViewById(R.id.maleIcon);
		female = (ImageView) view.findViewById(R.id.femaleIcon);
		versionCodeApp = (TextView) view.findViewById(R.id.versionCodeApp);

		// The saved values are shown before any listener is attached, so the setChecked and
		// setProgress calls set no change flags and leave MainActivity.changePreference untouched.
		setPreferences();
		setListeners();

		// The logo is drawn from a raw resource at 90 by 20 dp, converted to pixels.
		logoLanvaren
				.setImageDrawable(ImageUtility.getPictureDrawableFromResource(
						getActivity(), R.raw.logo_shape, ImageUtility.dpToPx(
								getActivity(), 90), ImageUtility.dpToPx(
								getActivity(), 20)));

		{
			// These views show drawables built by ImageUtility.getPictureDrawableFromResource, and
			// a software layer makes them render without hardware acceleration.
			male.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			female.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			logoLanvaren.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// A log-out tap disables the frame, so each newly created view makes it clickable again.
		logOutFrame.setClickable(true);

		setVersionCode();

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			// The cast failure is rethrown with a message that names the activity.
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// This runs on every pause, so leaving the screen always sends the current settings,
		// together with analytics for anything changed since the last pause; mListener is still
		// set here because onDetach comes later.
		packAllPreferences();
		mListener.onFragmentInteraction(settings);
	}

	// Logging out turns off the log out button's clickability
	private void setListeners() {
		maleClickable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Id 0 selects the male branch in swapImage, and the female icon is the partner
				// that may be switched on.
				swapImage(male, 0, female);
				MainActivity.changePreference = true;
				changesTap++;
			}
		});
		femaleClickable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				swapImage(female, 1, male);
				MainActivity.changePreference = true;
				changesTap++;
			}
		});
		logOutFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabling the frame before the callback stops a second tap from starting another
				// log-out.
				logOutFrame.setClickable(false);
				mListener.logOutFromFacebook();
			}
		});

		deleteFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mListener.deleteBleenker();
			}
		});

		seekBarDistance
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// The label is updated on every step, but the "doesn't matter" flag is set
						// only when progress reaches 7.
						setDistance(progress);
						MainActivity.changePreference = true;
						isDistanceChange = true;
						if (progress == 7)
							isDoesNotMatterChange = true;
					}
				});

		seekBarAge
				.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

					@Override
					public void onRangeSeekBarValuesChanged(
							RangeSeekBar<?> bar, Integer minValue,
							Integer maxValue) {

						// The bar reports boxed Integers; the label shows them as "min-max", for
						// example "25-40".
						ageRangeMax = (int) maxValue;
						ageRangeMin = (int) minValue;
						ageText.setText(ageRangeMin + "-" + ageRangeMax);
						MainActivity.changePreference = true;
						isMaxAgeChange = true;
						isMinAgeChange = true;
					}
				});

		newMatches.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				newMatchesValue = isChecked;
				MainActivity.changePreference = true;
				isNotifyMatchChange = true;

			}
		});

		chatMessages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				chatMessagesValues = isChecked;
				MainActivity.changePreference = true;
				isNotifyChatChange = true;
			}
		});

		privacyPolicy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						PrivacyActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Toggles the icon, the label colour and the flag for one gender (id 0 is male, anything else
	 * female). Switching off a gender whose partner is already off switches the partner on, for
	 * example male on and female off, then a male tap leaves male off and female on. The partner's
	 * drawable is sized from view's layout params.
	 */
	private void swapImage(ImageView view, int id, ImageView otherView) {
		
		if (id == 0) {
			if (!isMaleActive) {

				view.setImageDrawable(ImageUtility
						.getPictureDrawableFromResource(getActivity(),
								R.raw.men_active_v3, view.getLayoutParams().width,
								view.getLayoutParams().height));

				maleText.setTextColor(getResources().getColor(
						R.color.maleActive));
				isMaleActive = true;
			} else {
				view.setImageDrawable(ImageUtility
						.getPictureDrawableFromResource(getActivity(),
								R.raw.men_deactive_v3, view.getLayoutParams().width,
								view.getLayoutParams().height));

				maleText.setTextColor(getResources().getColor(
						R.color.avatarDeactive));
				isMaleActive = false;
				if (!isFemaleActive) {
					otherView.setImageDrawable(ImageUtility
							.getPictureDrawableFromResource(getActivity(),
									R.raw.women_active,
                                    view.getLayoutParams().width,
                                    view.getLayoutParams().height));

					femaleText.setTextColor(getResources().getColor(
							R.color.femaleActive));
					isFemaleActive = true;
				}
			}
		} else {
			if (!isFemaleActive) {
				view.setImageDrawable(ImageUtility
						.getPictureDrawableFromResource(getActivity(),
								R.raw.women_active, view.getLayoutParams().width,
								view.getLayoutParams().height));

				femaleText.setTextColor(getResources().getColor(
						R.color.femaleActive));
				isFemaleActive = true;
			} else {
				view.setImageDrawable(ImageUtility
						.getPictureDrawableFromResource(getActivity(),
								R.raw.women_deactive,
                                view.getLayoutParams().width,
                                view.getLayoutParams().height));

				femaleText.setTextColor(getResources().getColor(
						R.color.avatarDeactive));
				isFemaleActive = false;
				if (!isMaleActive) {
					otherView
							.setImageDrawable(ImageUtility
									.getPictureDrawableFromResource(
											getActivity(),
											R.raw.men_active_v3,
											view.getLayoutParams().width,
                                            view.getLayoutParams().height));

					maleText.setTextColor(getResources().getColor(
							R.color.maleActive));
					isMaleActive = true;
				}
			}
		}
	}

	private void packAllPreferences() {

		// The object is built only from this fragment's fields; nothing is carried over from the
		// previous static settings.
		settings = new Settings();
		settings.setLikeMale(isMaleActive);
		settings.setLikeFemale(isFemaleActive);
		
		// read the distance in km; "doesn't matter" counts as 0
		int distance = 0;
		try {
			// The value is parsed back from the label that setDistance wrote, for example "250km"
			// becomes 250; any parse failure stores 0 through the catch below.
			if (seekBarDistance.getProgress() != 7)
				distance = Integer.parseInt(distanceText.getText().toString()
						.replace("km", ""));
			settings.setMaxDistance(distance);
		} catch (Exception e) {
			settings.setMaxDistance(0);
		}

		settings.setMaxAge(ageRangeMax);
		settings.setMinAge(ageRangeMin);
		settings.setNotifyChat(chatMessagesValues);
		settings.setNotifyMatch(newMatchesValue);

		
		// set analytics
		if (isDoesNotMatterChange) {
			isDoesNotMatterChange = false;
			if ((seekBarDistance.getProgress() == 7 && !oldDoesNotMatter)
					|| (seekBarDistance.getProgress() != 7 && oldDoesNotMatter)) {

				AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
				analyticsLanvaren.trakerEventLabel(
						getActivity().getApplication(),
						getString(R.string.preferences_analytics),
						getString(R.string.distance_analytics),
						getString(R.string.does_not_metter_analytics));
			}
		}
		// The value sent is the change in km, for example 250 minus 50 gives 200; leaving "doesn't
		// matter" counts from 0.
		if (isDistanceChange) {
			if (oldDistance != distance) {
				AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
				analyticsLanvaren.trakerEventValue(
						getActivity().getApplication(),
						getString(R.string.preferences_analytics),
						getString(R.string.distance_analytics), distance
								- oldDistance);
			}
			oldDistance = distance;

		}
		// The value sent is a signed difference in years, for example a minimum moved from 18 to
		// 25 sends 7.
		if (isMinAgeChange) {
			if (oldMinAge != ageRangeMin) {
				AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
				analyticsLanvaren.trakerEventValue(
						getActivity().getApplication(),
						getString(R.string.preferences_analytics),
						getString(R.string.min_age_analytics), ageRangeMin
								- oldMinAge);
			}
			oldMinAge = ageRangeMin;

		}
		// The maximum works like the minimum, for example 60 lowered to 45 sends -15.
		if (isMaxAgeChange) {
			if (oldMaxAge != ageRangeMax) {
				AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
				analyticsLanvaren.trakerEventValue(
						getActivity().getApplication(),
						getString(R.string.preferences_analytics),
						getString(R.string.max_age_analytics), ageRangeMax
								- oldMaxAge);
			}
			oldMaxAge = ageRangeMax;

		}
		if (isNotifyMatchChange) {
			// A 1 means the notification is now on and a 0 means off. It is sent only when the
			// value differs from the one last sent, at first the one at onCreate.
			int value=0;
			if (oldNotifyMatch != newMatchesValue) {
				if(newMatchesValue){
					value = 1;
				}
				AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
				analyticsLanvaren.trakerEventValue(
						getActivity().getApplication(),
						getString(R.string.preferences_analytics),
						getString(R.string.notify_match_analytics), value);
			}
			oldNotifyMatch = newMatchesValue;
		}

		// This reports the chat switch the same way as the match switch: 1 for on and 0 for off,
		// sent only when the value differs from the baseline.
		if (isNotifyChatChange) {
			int value=0;
			if (oldNotifyChat != chatMessagesValues) {
				if(chatMessagesValues){
					value = 1;
				}

				AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
				analyticsLanvaren.trakerEventValue(
						getActivity().getApplication(),
						getString(R.string.preferences_analytics),
						getString(R.string.notify_chat_analytics), value);
			}
			oldNotifyChat = chatMessagesValues;
		}
	}

	/**
	 * Copies the fields into the widgets; each icon is drawn at its own layout size, and its label
	 * takes the active or inactive colour.
	 */
	private void setPreferences() {
		if (!isMaleActive) {

			male.setImageDrawable(ImageUtility.getPictureDrawableFromResource(
					getActivity(), R.raw.men_deactive_v3, male
							.getLayoutParams().width,
                    male.getLayoutParams().height));

			maleText.setTextColor(getResources()
					.getColor(R.color.avatarDeactive));
		} else {

			male.setImageDrawable(ImageUtility.getPictureDrawableFromResource(
					getActivity(), R.raw.men_active_v3, male.getLayoutParams().width,
                    male.getLayoutParams().height));

			maleText.setTextColor(getResources().getColor(R.color.maleActive));
		}
		if (!isFemaleActive) {

			female.setImageDrawable(ImageUtility.getPictureDrawableFromResource(
					getActivity(), R.raw.women_deactive, female
							.getLayoutParams().width, female
							.getLayoutParams().height));

			femaleText.setTextColor(getResources().getColor(
					R.color.avatarDeactive));
		} else {

			female.setImageDrawable(ImageUtility.getPictureDrawableFromResource(
					getActivity(), R.raw.women_active, female.getLayoutParams().width,
                    female.getLayoutParams().height));

			femaleText.setTextColor(getResources().getColor(
					R.color.femaleActive));
		}
		newMatches.setChecked(newMatchesValue);
		chatMessages.setChecked(chatMessagesValues);
		// The label is set directly because the seek bar listener is not attached yet, so
		// setProgress cannot update it.
		seekBarDistance.setProgress(distanceProgress);
		setDistance(distanceProgress);
		seekBarAge.setSelectedMinValue(ageRangeMin);
		seekBarAge.setSelectedMaxValue(ageRangeMax);
		ageText.setText(ageRangeMin + "-" + ageRangeMax);

	}

	/**
	 * Maps steps 0 to 6 to labels from 10km to 1000km and step 7 to the "doesn't matter" string;
	 * any other value leaves the label unchanged. packAllPreferences parses these labels back into
	 * km.
	 */
	private void setDistance(int progress) {
		Log.d(getClass().getName(), "Preference distance GET " + progress);
		switch (progress) {
		case 0:
			distanceText.setText("10km");
			break;
		case 1:
			distanceText.setText("25km");
			break;
		case 2:
			distanceText.setText("50km");
			break;
		case 3:
			distanceText.setText("100km");
			break;
		case 4:
			distanceText.setText("250km");
			break;
		case 5:
			distanceText.setText("500km");
			break;
		case 6:
			distanceText.setText("1000km");
			break;
		case 7:
			distanceText.setText(getResources().getString(
					R.string.doesnt_matter));
			break;
		default:
			break;
		}
	}

	/**
	 * Shows "Version name-code", for example versionName 1.2 and versionCode 15 give "Version
	 * 1.2-15"; any exception hides the text view.
	 */
	private void setVersionCode() {

		PackageInfo pInfo;
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
			versionCodeApp.setText("Version " + pInfo.versionName + "-"
					+ pInfo.versionCode);

		} catch (Exception e) {

			e.printStackTrace();

			versionCodeApp.setVisibility(View.GONE);
		}

	}

}
