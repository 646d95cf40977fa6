/*
 * Backs an expandable list of stories in which each story is a group row with exactly one child
 * row holding its details. Group rows show title, author and fandom, plus an icon that asks the
 * host activity to open the story. Child rows show the remaining fields and offer a summary dialog
 * and a reviews link. Both view methods read the shared story list by position, once when binding
 * and again when clicked. Clicks are reported through the listener interface, which the host
 * activity must implement.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class StoriesListAdapter extends BaseExpandableListAdapter {

    private Activity activity;
    /**
     * Held by reference, not copied; the group count and every row read it by position, and
     * updateData swaps it whole.
     */
    private ArrayList<StoriesListItemModel> data;
    /**
     * The same object as activity, seen through the listener interface.
     */
    private StoriesListAdapterListener mListener;

    public StoriesListAdapter(Activity a, ArrayList<StoriesListItemModel> d) {
        activity = a;
        data = d;
        // The cast throws ClassCastException unless the activity implements
        // StoriesListAdapterListener, so the listener is fixed at construction.
        mListener = (StoriesListAdapterListener) activity;
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every story has exactly one child, the details row, so the list only ever asks for child
        // 0.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child has no model of its own; its position is returned, and the details are read
        // from the group's story.
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false: after updateData the
        // same id may name a different story.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        // A recycled row is reused as is; only a fresh one is inflated, with no parent.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.stories_parent_item, null);
        }
        final StoriesListItemModel storiesListItem = data.get(groupPosition);

        TextView textViewTitle = (TextView) view
                .findViewById(R.id.textview_stories_parent_item_title);
        TextView textViewAuthor = (TextView) view
                .findViewById(R.id.textview_stories_parent_item_author);
        TextView textViewFandom = (TextView) view
                .findViewById(R.id.textview_stories_parent_item_fandom);
        ImageView imageViewRead = (ImageView) view
                .findViewById(R.id.imageview_stories_parent_item_read);

        textViewTitle.setText(storiesListItem.getTitle());
        textViewAuthor.setText(storiesListItem.getAuthor());
        textViewFandom.setText(storiesListItem.getFandom());

        // The theme comes from the activity's private preferences under the setting_theme key and
        // defaults to 0. Only theme 1 swaps in the logo drawable; any other value keeps the image
        // the layout or the recycled row already has.
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        int theme = preferences.getInt(activity.getString(R.string.setting_theme), 0);

        switch (theme) {
            case 1:
                imageViewRead.setImageResource(R.drawable.ic_logo);
                break;
            default:
                break;
        }
        // The listener is set on every bind, replacing the one on a recycled row, so a tap uses
        // this row's groupPosition. The story is looked up when tapped, so it comes from whatever
        // list is current at that moment.
        imageViewRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.showStory(data.get(groupPosition).getTitle(), data.get(groupPosition).getStoryID(),
                        data.get(groupPosition).getAuthorID());
            }
        });

        return view;
    }

    /**
     * Because each group has a single child, groupPosition alone picks the story whose details
     * fill the row.
     */
    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View view,
                             ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.stories_child_item, null);
        }
        TextView textViewRating = (TextView) view
                .findViewById(R.id.textview_stories_child_item_rating);
        TextView textViewGenre = (TextView) view
                .findViewById(R.id.textview_stories_child_item_genre);
        TextView textViewLanguage = (TextView) view
                .findViewById(R.id.textview_stories_child_item_language);
        TextView textViewViewSummary = (TextView) view
                .findViewById(R.id.textview_stories_child_item_view_summary);
        TextView textViewUpdated = (TextView) view
                .findViewById(R.id.textview_stories_child_item_updated);
        TextView textViewWordCount = (TextView) view
                .findViewById(R.id.textview_stories_child_item_wordcount);
        TextView textViewChapterCount = (TextView) view
                .findViewById(R.id.textview_stories_child_item_chaptercount);
        TextView textViewViewReviews = (TextView) view
                .findViewById(R.id.textview_stories_child_item_view_reviews);
        TextView textViewFollowsCount = (TextView) view
                .findViewById(R.id.textview_stories_child_item_follows);
        TextView textViewFavouritesCount = (TextView) view
                .findViewById(R.id.textview_stories_child_item_favourites);
        TextView textViewStoryID = (TextView) view
                .findViewById(R.id.textview_stories_child_item_storyid);

        // The model holds counts and IDs as Strings, so setText shows them as text rather than
        // treating an int as a resource id.
        textViewRating.setText(data.get(groupPosition).getRating());
        textViewGenre.setText(data.get(groupPosition).getGenre());
        textViewLanguage.setText(data.get(groupPosition).getLanguage());
        textViewUpdated.setText(data.get(groupPosition).getUpdated());
        textViewWordCount.setText(data.get(groupPosition).getWordCount());
        textViewChapterCount.setText(data.get(groupPosition).getChapterCount());
        textViewFollowsCount.setText(data.get(groupPosition).getFollowsCount());
        textViewFavouritesCount.setText(data.get(groupPosition).getFavsCount());
        textViewStoryID.setText(data.get(groupPosition).getStoryID());

        // A new dialog is built on each tap, holding a light sans-serif TextView with the story
        // description.
        textViewViewSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder summaryDialog = new AlertDialog.Builder(activity);
                TextView textViewStoryDesc = new TextView(activity);
                textViewStoryDesc.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                textViewStoryDesc.setText(data.get(groupPosition).getDescription());
                summaryDialog.setView(textViewStoryDesc);
                // The close button's listener is empty; the negative button dismisses the dialog
                // by itself.
                summaryDialog.setNegativeButton(R.string.label_close,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                            }
                        });
                summaryDialog.show();
            }
        });

        textViewViewReviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the story ID is passed on; opening the reviews is left to the host
                // activity.
                mListener.showReviews(data.get(groupPosition).getStoryID());
            }
        });

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable; their summary and reviews texts handle taps themselves.
        return false;
    }

    /**
     * Replaces the backing list by reference; counts and rows served afterwards come from the new
     * list.
     */
    public void updateData(ArrayList<StoriesListItemModel> newData) {
        data = newData;
    }

    /**
     * Implemented by the host activity, which the constructor casts to this type.
     */
    public interface StoriesListAdapterListener {
        void showStory(String title, String storyID, String authorID);

        void showReviews(String storyID);
    }
}
