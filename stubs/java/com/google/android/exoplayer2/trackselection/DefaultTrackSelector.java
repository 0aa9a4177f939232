package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Stand-in for ExoPlayer 2's DefaultTrackSelector: keeps the disabled renderers and selection overrides. */
public class DefaultTrackSelector extends MappingTrackSelector {
    private Parameters parameters = new Parameters();

    /**
     * The adaptive selection factory is ignored; no track selection is ever built.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    /**
     * Only stores the parameters; ExoPlayer would also make the player reselect tracks, which
     * never happens here.
     */
    public void setParameters(ParametersBuilder parametersBuilder) {
        parameters = parametersBuilder.build();
    }

    /**
     * Holds only renderer disables and selection overrides, out of ExoPlayer's many track
     * selection settings.
     */
    public static final class Parameters {
        private final Set<Integer> disabledRenderers = new HashSet<>();
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides = new HashMap<>();

        Parameters() {
        }

        private Parameters copy() {
            Parameters copy = new Parameters();
            copy.disabledRenderers.addAll(disabledRenderers);
            overrides.forEach((renderer, map) -> copy.overrides.put(renderer, new HashMap<>(map)));
            return copy;
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return disabledRenderers.contains(rendererIndex);
        }

        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> map = overrides.get(rendererIndex);
            return map == null ? null : map.get(groups);
        }
    }

    public static final class ParametersBuilder {
        private final Parameters parameters;

        ParametersBuilder(Parameters initialValues) {
            parameters = initialValues.copy();
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) {
                parameters.disabledRenderers.add(rendererIndex);
            } else {
                parameters.disabledRenderers.remove(rendererIndex);
            }
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups,
                SelectionOverride override) {
            parameters.overrides.computeIfAbsent(rendererIndex, key -> new HashMap<>()).put(groups, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            parameters.overrides.remove(rendererIndex);
            return this;
        }

        public Parameters build() {
            return parameters.copy();
        }
    }

    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }
}
