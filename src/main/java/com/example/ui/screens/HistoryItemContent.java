/*
 * Draws one row of the history lazy list. It looks up the entry at the given index, checks whether
 * that entry is the one now loading, and passes it to HistoryCardItem. The open, toggle-watched
 * and delete callbacks are built as OpenDetailAction, ToggleWatchedAction and DeleteHistoryAction.
 * They are cached in the composer's remembered slots, so a recomposition reuses them until their
 * inputs change. The list, navigation function, view model and loading state are fixed at
 * construction and read on each call.
 */
package com.example.ui.screens;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;

import com.example.data.AggregatedHistoryItem;
import com.example.data.RezkaItem;
import com.example.ui.RezkaViewModel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;

// Item content of the history list, written against the explicit Composer.
public final class HistoryItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<AggregatedHistoryItem> items;
    private final Function1<? super RezkaItem, Unit> onNavigateToDetail;
    private final RezkaViewModel viewModel;
    /**
     * Its value is compared by equality with each entry's item id to decide which row shows
     * loading.
     */
    private final State<?> loadingMovieId;

    public HistoryItemContent(
            List<AggregatedHistoryItem> items,
            Function1<? super RezkaItem, Unit> onNavigateToDetail,
            RezkaViewModel viewModel,
            State<?> loadingMovieId) {
        this.items = items;
        this.onNavigateToDetail = onNavigateToDetail;
        this.viewModel = viewModel;
        this.loadingMovieId = loadingMovieId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Unit invoke(LazyItemScope itemsScope, Integer index, Composer composer, Integer changed) {
        int position = index;
        int changedFlags = changed;
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty = changedFlags;
        // Bits 0x6 describe the scope argument; when the caller left them at 0, the composer is
        // asked, giving 4 if the scope changed and 2 if not.
        if ((changedFlags & 6) == 0) {
            dirty = (composer.changed(itemsScope) ? 4 : 2) | changedFlags;
        }
        // Bits 0x30 do the same for the position: 32 means changed, 16 unchanged.
        if ((changedFlags & 0x30) == 0) {
            dirty |= composer.changed(position) ? 32 : 16;
        }
        // An unchanged scope (2) and position (16), together with bit 0x80 from the caller, give
        // 2+16+128 = 146; only then, and only if the composer allows skipping, is the row skipped
        // and its previous output kept.
        if ((dirty & 0x93) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return Unit.INSTANCE;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // The position must be a valid index into items, or get throws.
        AggregatedHistoryItem item = items.get(position);
        composer.startReplaceGroup(-971935009);
        ComposerKt.sourceInformation(composer,
                "C*174@7196L794,188@8036L50,189@8127L51,171@7019L1185:HistoryScreen.kt#2thlc2");
        // areEqual accepts a null state value, which then matches no non-null item id.
        boolean isLoading = Intrinsics.areEqual(item.getItemId(), loadingMovieId.getValue());

        // The three remember blocks read slots in order, so they must run in this same order on
        // every composition.
        ComposerKt.sourceInformationMarkerStart(composer, -1832462787, "CC(remember):HistoryScreen.kt#9igjgp");
        // The non-short-circuit | makes both changed calls run, so each records its argument; the
        // callback is rebuilt when either input differs or the slot is still empty.
        boolean openInvalid = composer.changed(item) | composer.changed(onNavigateToDetail);
        Object onOpen = composer.rememberedValue();
        if (openInvalid || onOpen == Composer.Companion.getEmpty()) {
            onOpen = new OpenDetailAction(item, onNavigateToDetail);
            composer.updateRememberedValue(onOpen);
        }
        ComposerKt.sourceInformationMarkerEnd(composer);

        ComposerKt.sourceInformationMarkerStart(composer, -1832436651, "CC(remember):HistoryScreen.kt#9igjgp");
        // changedInstance compares the view model by identity rather than by equals.
        boolean toggleInvalid = composer.changedInstance(viewModel) | composer.changed(item);
        Object onToggleWatched = composer.rememberedValue();
        if (toggleInvalid || onToggleWatched == Composer.Companion.getEmpty()) {
            onToggleWatched = new ToggleWatchedAction(viewModel, item);
            composer.updateRememberedValue(onToggleWatched);
        }
        ComposerKt.sourceInformationMarkerEnd(composer);

        ComposerKt.sourceInformationMarkerStart(composer, -1832433738, "CC(remember):HistoryScreen.kt#9igjgp");
        boolean deleteInvalid = composer.changedInstance(viewModel) | composer.changed(item);
        Object onDelete = composer.rememberedValue();
        if (deleteInvalid || onDelete == Composer.Companion.getEmpty()) {
            onDelete = new DeleteHistoryAction(viewModel, item);
            composer.updateRememberedValue(onDelete);
        }
        ComposerKt.sourceInformationMarkerEnd(composer);

        // The modifier is left at its default (mask 16).
        HistoryScreenKt.HistoryCardItem(item, (Function0<Unit>) onOpen, (Function0<Unit>) onToggleWatched,
                (Function0<Unit>) onDelete, null, isLoading, composer, 0, 16);
        // Closes the group opened before the lookups; every path past the skip check reaches it.
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
