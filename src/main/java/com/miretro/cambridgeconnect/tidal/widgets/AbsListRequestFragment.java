/*
 * Supplies a list-shaped setup for the recycler view built by AbsProgressFragment: the shared
 * progress layout, a LinearLayoutManager, the default animator and a divider decoration.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.miretro.cambridgeconnect.R;

import java.util.ArrayList;

public abstract class AbsListRequestFragment extends AbsProgressFragment
{
         @Override
         protected int                              getLayoutResourceId ()
                {
                         return R.layout.generic_recyclerview_with_progress_layout;
                }

         @Override
         protected GenericListAdapter               getRecyclerViewAdapter ()
                {
                         // Builds a new empty adapter on each call. onViewCreated keeps the one it
                         // receives in mGenericListAdapter, and the render callbacks fill that
                         // instance.
                         return new GenericListAdapter (getContext (), new ArrayList<ListItem> (), mListGridItemListener);
                }

         @Override
         protected RecyclerView.ItemAnimator        getListItemAnimator ()
                {
                         return new DefaultItemAnimator ();
                }

         @Override
         protected RecyclerView.LayoutManager       getRecyclerViewLayoutManager ()
                {
                         return new LinearLayoutManager (getContext ());
                }

         @Override
         protected RecyclerView.ItemDecoration      getListItemDecorator ()
                {
                         // Draws dividers between rows, where the grid variant adds an empty
                         // decoration.
                         return new ListDividerItemDecorator (getContext ());
                }
        }
