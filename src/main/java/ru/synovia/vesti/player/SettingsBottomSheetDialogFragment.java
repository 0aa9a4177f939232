/*
 * Bottom sheet that lists the quality options of one renderer taken from an ExoPlayer
 * DefaultTrackSelector, and applies the one the user picks. setTrackSelector has to be called
 * before the dialog is set up, because setupDialog builds qualityList from the selector's current
 * mapped track info and then adds one row per entry. The choice is kept as groupIndex and
 * trackIndex in shared preferences. Those values mark the selected row and the summary line, and
 * they become a selection override, or a cleared override for the automatic entry, written back to
 * the selector. A separate radio row dismisses the sheet and calls ClickRadioListener, which must
 * be set first.
 */
package ru.synovia.vesti.player;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.vesti.R;
import ru.synovia.vesti.core.Utils;

import trikita.log.Log;

public class SettingsBottomSheetDialogFragment extends BottomSheetDialogFragment
{
    private ClickRadioListener clickRadioListener;
    private View contentView;
    private BottomSheetBehavior behavior;
    private List<QualityModel> qualityList = new ArrayList<>();
    /**
     * Null means no override for the renderer, letting the selector choose adaptively.
     */
    private DefaultTrackSelector.SelectionOverride override;
    private TrackNameProvider trackNameProvider;
    private boolean allowAdaptiveSelections = true;
    /**
     * The only renderer whose tracks are listed and whose parameters are changed.
     */
    private int rendererIndex = 0;
    public static final String AUTO_QUALITY = "Автоматически";
    private TrackGroupArray trackGroups;
    private DefaultTrackSelector trackSelector;
    private boolean isDisabled;

    /**
     * A sheet swiped to hidden dismisses the whole fragment, so no empty dialog is left on screen.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
    };

    @Override
    public void setupDialog(Dialog dialog, int style)
    {
        super.setupDialog(dialog, style);
        contentView = View.inflate(getContext(), R.layout.lb_player_bottom_sheet, null);
        dialog.setContentView(contentView);
        // Runs on every layout pass, so the sheet is forced back to expanded with no peek height
        // each time its layout changes.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onGlobalLayout() {
                final FrameLayout bottomSheet = ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet);
                final BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheet);
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                sheetBehavior.setPeekHeight(0);
            }
        });
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        // Kept so a quality row's click can hide the sheet through its behavior.
        behavior = (BottomSheetBehavior) layoutParams.getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            behavior.setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        // The list is filled once per fragment instance; if the selector was missing or unmapped
        // it stays empty and setupDialog tries again next time.
        if(qualityList.size() == 0){
            setQualityData();
        }

        setQualityLayout();

        // Opening the quality level replaces the main menu level in the same sheet instead of
        // opening a new dialog.
        contentView.findViewById(R.id.quality).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                contentView.findViewById(R.id.level_main).setVisibility(View.GONE);
                contentView.findViewById(R.id.level_quality).setVisibility(View.VISIBLE);
            }
        });
        contentView.findViewById(R.id.radio).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The sheet is dismissed before the listener runs, so the listener works with the
                // sheet already gone.
                dismiss();
                clickRadioListener.onClick();
            }
        });
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        getActivity().findViewById(com.ixlelia.vesti.R.id.controller).setVisibility(View.GONE);
        getActivity().findViewById(com.ixlelia.vesti.R.id.main_layout).setSystemUiVisibility(LBAnimation.immersiveFlags);
    }

    /**
     * For each track group, an automatic entry marked -1/-1 is added when the group has more than
     * one track and the renderer supports adaptive switching. It is followed by one entry per
     * track the renderer fully handles, named by bitrate in kbit/s, so a bitrate of 1500000
     * becomes 1500 with integer division. isDisabled and override start out from the selector's
     * current parameters.
     */
    private void setQualityData()
    {
        trackNameProvider = new DefaultTrackNameProvider(getResources());
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector == null ? null
                : trackSelector.getCurrentMappedTrackInfo();
        // Returns with the list empty when there is no selector or the tracks are not mapped yet,
        // for example before playback has prepared.
        if (trackSelector == null || mappedTrackInfo == null)
        {
            return;
        }

        trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        isDisabled = parameters.getRendererDisabled(rendererIndex);
        override = parameters.getSelectionOverride(rendererIndex, trackGroups);

        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++)
        {
            TrackGroup group = trackGroups.get(groupIndex);
            boolean isAdaptiveAllowed = allowAdaptiveSelections && trackGroups.get(groupIndex).length > 1 && mappedTrackInfo
                    .getAdaptiveSupport(rendererIndex, groupIndex, false) != RendererCapabilities.ADAPTIVE_NOT_SUPPORTED;

            if (isAdaptiveAllowed)
            {
                QualityModel qualityModel = new QualityModel();
                qualityModel.setName(AUTO_QUALITY);
                qualityModel.setGroupIndex(-1);
                qualityModel.setTrackIndex(-1);
                qualityList.add(qualityModel);
            }

            for (int trackIndex = 0; trackIndex < group.length; trackIndex++)
            {
                // The provider's track name is only logged; entries are named by bitrate.
                Log.d("setTrackSelector getTrackName", trackNameProvider.getTrackName(group.getFormat(trackIndex)));
                if(mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == RendererCapabilities.FORMAT_HANDLED){
                    String qulity = group.getFormat(trackIndex).bitrate / 1000 + " кбит/сек";
                    QualityModel qualityModel = new QualityModel();
                    qualityModel.setName(qulity);
                    qualityModel.setGroupIndex(groupIndex);
                    qualityModel.setTrackIndex(trackIndex);
                    qualityList.add(qualityModel);
                }
            }
        }
    }

    /**
     * Each saved index defaults to -1, which matches the automatic entry, so with no saved choice
     * the automatic row is checked. The summary line is shown only if the list has entries, and
     * its value is set only when an entry matches the saved pair.
     */
    private void setQualityLayout(){
        LinearLayout settingsLayout = contentView.findViewById(R.id.level_quality);
        TextView qualityTextBig = contentView.findViewById(R.id.quality);
        for(QualityModel qualityModel : qualityList){
            qualityTextBig.setVisibility(View.VISIBLE);
            int groupIndex = Utils.getSharedPreferences(getContext()).getInt("groupIndex", -1);
            int trackIndex = Utils.getSharedPreferences(getContext()).getInt("trackIndex", -1);
            if(groupIndex == qualityModel.getGroupIndex() && trackIndex == qualityModel.getTrackIndex()){
                if(qualityModel.getGroupIndex() == -1){
                    text(qualityTextBig, "Качество: ", AUTO_QUALITY);
                } else {
                    text(qualityTextBig, "Качество: ", qualityModel.getName());
                }
                settingsLayout.addView(getTextView(qualityModel.getName(), qualityModel.getGroupIndex(), qualityModel.getTrackIndex(), true));
            } else {
                settingsLayout.addView(getTextView(qualityModel.getName(), qualityModel.getGroupIndex(), qualityModel.getTrackIndex(), false));
            }
        }
    }

    /**
     * Builds one list row. A selected row shows a check icon with 16dp side padding, and an
     * unselected row uses 72dp left padding in place of the icon. Each row's click saves its pair,
     * hides the sheet and applies the choice.
     */
    private TextView getTextView(String name, int groupIndex, int trackIndex, boolean isSelect){
        TextView qualityTextItem = new TextView(getContext());
        qualityTextItem.setText(name);
        qualityTextItem.setTextColor(Color.parseColor("#de212121"));
        qualityTextItem.setTextSize(16);
        qualityTextItem.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Resolves the theme's selectableItemBackground so the row shows touch feedback; the
        // TypedArray is recycled once the id is read.
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        qualityTextItem.setBackgroundResource(backgroundResource);
        typedArray.recycle();
        qualityTextItem.setHeight(LBUtils.dptopx(getContext(),48));
        if(isSelect){
            qualityTextItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lb_ic_done, 0, 0, 0);
            qualityTextItem.setCompoundDrawablePadding(LBUtils.dptopx(getContext(),32));
            qualityTextItem.setPadding(LBUtils.dptopx(getContext(),16), 0, LBUtils.dptopx(getContext(),16), 0);
        } else {
            qualityTextItem.setPadding(LBUtils.dptopx(getContext(),72), 0, LBUtils.dptopx(getContext(),16), 0);
        }

        qualityTextItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("quality", groupIndex, trackIndex);
                // Both indices are written with commit, synchronously, so the next
                // setQualityLayout reads the new pair.
                Utils.getSharedPreferencesEditor(getContext()).putInt("groupIndex", groupIndex).commit();
                Utils.getSharedPreferencesEditor(getContext()).putInt("trackIndex", trackIndex).commit();
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                // -1/-1 marks the automatic (adaptive) quality entry
                if(groupIndex == -1 && trackIndex == -1){
                    onDefaultViewClicked();
                } else {
                    onTrackViewClicked(groupIndex, trackIndex);
                }
                // Must come after the click handler has set override and isDisabled, which it
                // passes on to the selector.
                applySelection();
                getActivity().findViewById(com.ixlelia.vesti.R.id.main_layout).setSystemUiVisibility(LBAnimation.immersiveFlags);
            }
        });

        return qualityTextItem;
    }

    private void onDefaultViewClicked()
    {
        isDisabled = false;
        override = null;
    }

    private void onTrackViewClicked(int groupIndex, int trackIndex)
    {
        isDisabled = false;

        override = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
    }

    /**
     * Starts from the selector's current parameters, so other renderers keep their settings. A
     * non-null override replaces the override for this renderer's track groups, and null clears
     * every override of the renderer so it goes back to adaptive choice. It needs trackSelector
     * and the trackGroups read in setQualityData.
     */
    private void applySelection()
    {
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
        builder.setRendererDisabled(rendererIndex, isDisabled);

        if (override != null)
        {
            builder.setSelectionOverride(rendererIndex, trackGroups, override);
        }
        else
        {
            builder.clearSelectionOverrides(rendererIndex);
        }
        trackSelector.setParameters(builder);
    }

    public void setClickRadioListener(ClickRadioListener clickRadioListener){
        this.clickRadioListener = clickRadioListener;
    }

    public void setTrackSelector(DefaultTrackSelector trackSelector){
        this.trackSelector = trackSelector;
    }

    /**
     * Shows the label in black and the value in a translucent black, joined by one space, as spans
     * in a single text.
     */
    @SuppressLint("SetTextI18n")
    public void text(TextView textView, String label, String value){
        SpannableString labelSpan = new SpannableString(label);
        labelSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, label.length(), 0);
        SpannableString valueSpan = new SpannableString(value);
        valueSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), 0, value.length(), 0);
        textView.setText(TextUtils.concat(labelSpan, " ", valueSpan));
    }

    /**
     * Called after the sheet is dismissed when the radio row is tapped.
     */
    interface ClickRadioListener{
        void onClick();
    }
}
