/*
 * Binds a list of MyRecord entries to card views in a RecyclerView, showing each record's trimmed
 * name, a minutes:seconds length and its date, with the last card tinted differently. Tapping a
 * card expands it to show play and delete buttons and collapses any other expanded card. Play,
 * delete and long-press pass the card's position to the three listeners given to the constructor.
 * Card taps and deletes are refused with a localized toast while RecordingService.isRunning is
 * set. animateTo reshapes the record list toward a new one through removals, insertions and moves,
 * each followed by change notices so rebinding refreshes the positions the click listeners hold.
 */
package com.albenia.soundrecorder.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albenia.soundrecorder.MyRecord;
import com.albenia.soundrecorder.R;
import com.albenia.soundrecorder.RecordingService;
import com.albenia.soundrecorder.common.Common;
import com.albenia.soundrecorder.common.LocaleHelper;
import com.albenia.soundrecorder.interfaces.OnDeleteClickListener;
import com.albenia.soundrecorder.interfaces.OnItemClickListener;
import com.albenia.soundrecorder.interfaces.OnLongClickListener;

import java.util.List;
import java.util.Locale;

public class FileRecordsAdapter extends RecyclerView.Adapter<FileRecordsAdapter.RecordingsViewHolder> {

    private static final String TAG = "FileRecordsAdapter";

    /**
     * Assigned by reference, not copied, so delete, animateTo and the expand toggles change the
     * caller's list too.
     */
    private List<MyRecord> mRecords;
    private OnLongClickListener onLongClickListener;
    private OnItemClickListener onItemClickListener;
    private OnDeleteClickListener onDeleteClickListener;

    /**
     * Replaced by the parent's context whenever a view holder is created; used for colors and
     * toasts.
     */
    Context mContext;

    public FileRecordsAdapter(Context context, List<MyRecord> records, OnLongClickListener onLongClickListener, OnItemClickListener onItemClickListener, OnDeleteClickListener onDeleteClickListener) {
        this.mContext = context;
        this.mRecords = records;
        this.onLongClickListener = onLongClickListener;
        this.onItemClickListener = onItemClickListener;
        this.onDeleteClickListener = onDeleteClickListener;
    }

    @Override
    public RecordingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view, parent, false);
        mContext = parent.getContext();
        return new RecordingsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecordingsViewHolder holder, final int position) {


        holder.bind(mRecords.get(position));


        // Shows the name without the recordings folder prefix held in Common.recordingsFolder.
        holder.vName.setText(mRecords.get(position).getName().replace(Common.recordingsFolder, ""));
        // getSize is treated as a count of seconds here, and hours are folded into the minutes
        // field: 3725 gives hours 1, minutes 2, seconds 5 and shows 62:05.
        long itemDuration = mRecords.get(position).getSize();
        long hours = itemDuration / 3600;
        long minutes = (itemDuration % 3600) / 60;
        long seconds = itemDuration % 60;
        String duration = String.format(Locale.getDefault(), "%02d:%02d", minutes + (hours*60), seconds);
        holder.vLength.setText(duration);
        holder.vDateAdded.setText(mRecords.get(position).getDateAdded());

        // Only the card at the final position gets colorPrimary; since this depends on list size,
        // a card must be rebound whenever the last position changes.
        if (position == (mRecords.size())-1) {
            holder.lrCard.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
            holder.lrCardRoot.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
            holder.lrBtns.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
        }
        else {
            holder.lrCard.setBackgroundColor(mContext.getResources().getColor(R.color.colorCard));
            holder.lrCardRoot.setBackgroundColor(mContext.getResources().getColor(R.color.colorCard));
            holder.lrBtns.setBackgroundColor(mContext.getResources().getColor(R.color.colorCard));
        }


        holder.lrCardRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // position is the value captured at bind time, so it is correct only until the
                // list shifts and the card is rebound.
                onLongClickListener.onLongClick(position);
                // Returning false leaves the long press unconsumed, so the card's click handler
                // can also run when the touch ends.
                return false;
            }
        });

        holder.lrCardRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RecordingService.isRunning) {
                    // The old state is read before the loop clears every expanded card, so tapping
                    // an open card closes it, tapping a closed one opens it, and at most one card
                    // stays open.
                    boolean expanded = mRecords.get(position).isExpanded();
                    for (int i=0; i<mRecords.size(); i++) {
                        if (mRecords.get(i).isExpanded()) {
                            mRecords.get(i).setExpanded(false);
                            notifyItemChanged(i);
                        }
                    }

                    mRecords.get(position).setExpanded(!expanded);
                    notifyItemChanged(position);
                }
                else {

                    // Common.setLanguage returns only en or bg and stores that choice; the toast
                    // text comes from the resources of a context set to that language, and both
                    // values are kept in the fields declared below.
                    lang = Common.setLanguage(mContext);
                    Context context = LocaleHelper.setLocale(mContext, lang);
                    resources = context.getResources();

                    Toast.makeText(mContext, resources.getString(R.string.record_no_click), Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playing has no RecordingService check, unlike the card tap and delete.
                onItemClickListener.onItemClick(position);
            }
        });

        holder.btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RecordingService.isRunning) {
                    onDeleteClickListener.onDeleteClick(position);
                } else {
                    lang = Common.setLanguage(mContext);
                    Context context = LocaleHelper.setLocale(mContext, lang);
                    resources = context.getResources();
                    Toast.makeText(mContext, resources.getString(R.string.record_no_click), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    /**
     * Only removes from the backing list and sends no notice to the RecyclerView, so the caller
     * has to notify or refresh it.
     */
    public void delete(int position) {
        //remove the item from recycler view
        mRecords.remove(position);
    }

    private String lang = "";
    Resources resources;

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mRecords == null ? 0 : mRecords.size();
    }

    /**
     * Removals run first, so later insertion indices are taken against a list holding only records
     * that also appear in models; moves then put shared records at their index in models. Matching
     * uses MyRecord.equals through contains and indexOf.
     */
    public void animateTo(List<MyRecord> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<MyRecord> newModels) {
        // Walks backward so removing index i leaves the indices of the earlier, unvisited items
        // unchanged.
        for (int i = mRecords.size() - 1; i >= 0; i--) {
            final MyRecord model = mRecords.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<MyRecord> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final MyRecord model = newModels.get(i);
            if (!mRecords.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<MyRecord> newModels) {
        // With duplicate records, indexOf finds only the first occurrence.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final MyRecord model = newModels.get(toPosition);
            final int fromPosition = mRecords.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }


    private void addItem(int position, MyRecord model) {
        mRecords.add(position, model);
        notifyItemInserted(position);
        // Rebinds the cards that shifted, and the one before, which may no longer be last.
        notifyItemRangeChanged(Math.max(position - 1, 0), getItemCount());
    }

    private void moveItem(int fromPosition, int toPosition) {
        final MyRecord model = mRecords.remove(fromPosition);
        mRecords.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
        // Rebinds the cards between the two positions, whose captured positions changed.
        notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(fromPosition - toPosition) + 1);
    }


    private void removeItem(int position) {
        mRecords.remove(position);
        notifyItemRemoved(position);
        // Rebinding from the card before the removed position onward refreshes the positions
        // captured by click listeners and the last-card coloring.
        notifyItemChanged(position);
        notifyItemRangeChanged(Math.max(position - 1, 0), getItemCount());
    }

    /**
     * Looks up the card's child views once per inflated card, so binding does not search the
     * layout again.
     */
    static class RecordingsViewHolder extends RecyclerView.ViewHolder {

        View cardView;
        TextView vName;
        TextView vLength;
        TextView vDateAdded;
        LinearLayout lrCard;
        LinearLayout lrCardRoot;
        LinearLayout lrBtns;
        Button btnPlay;
        Button btnDel;

        RecordingsViewHolder(View v) {
            super(v);
            vName = v.findViewById(R.id.file_name_text);
            vLength = v.findViewById(R.id.file_length_text);
            vDateAdded = v.findViewById(R.id.file_date_added_text);
            lrCard = v.findViewById(R.id.lr_card);
            lrCardRoot = v.findViewById(R.id.lr_card_root);
            lrBtns = v.findViewById(R.id.lr_btns);
            btnPlay = v.findViewById(R.id.play_btn);
            btnDel = v.findViewById(R.id.delete_btn);

        }

        /**
         * Play and delete show only on an expanded record; GONE also frees their space, so a
         * collapsed card shrinks.
         */
        void bind(MyRecord file) {
            boolean isExpanded = file.isExpanded();
            btnPlay.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
            btnDel.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        }

    }
}
