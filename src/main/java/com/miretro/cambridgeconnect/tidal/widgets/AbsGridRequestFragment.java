/*
 * Supplies a grid-shaped setup for the recycler view that AbsProgressFragment builds in
 * onViewCreated. It provides the shared progress layout, one cached adapter, a GridLayoutManager
 * with getGridRowCount columns, the default animator and an empty decoration. The span lookup lets
 * some positions fill a whole row. With isHeaderEnabledGrid that is every position that is a
 * multiple of the column count plus one; otherwise, with paging, it is only the adapter's loading
 * row.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.miretro.cambridgeconnect.R;

import java.util.ArrayList;

public abstract class AbsGridRequestFragment extends AbsProgressFragment
{
         /**
          * The shared layout must hold recycler_view and progressContainer, or onViewCreated
          * throws.
          */
         @Override
         protected int                                  getLayoutResourceId ()
                {
                         return R.layout.generic_recyclerview_with_progress_layout;
                }

         /**
          *
          * Define how many columns you would like to display for your content item in the grid
          *
          * @return number of grid columns in integer
          */
         protected abstract int                         getGridRowCount ();

         /**
          * Final so that the span lookup and onViewCreated see one instance. It is built on the
          * first call and kept in mGenericListAdapter, which onViewCreated sets back to this same
          * object. Because it is rebuilt only when null, a recreated view reuses it along with any
          * items it still holds.
          */
         @Override
         protected final GenericListAdapter             getRecyclerViewAdapter ()
                {
                         // Create the adapter lazily on first request
                         if (mGenericListAdapter == null)
                         {
                                 // pass in an empty list
                                 mGenericListAdapter = new GenericListAdapter (getContext (), new ArrayList<ListItem> (), mListGridItemListener);
                        }

                         return mGenericListAdapter;
                }

         @Override
         protected final RecyclerView.LayoutManager     getRecyclerViewLayoutManager ()
                {
                         // The column count comes from getGridRowCount, so each ordinary item with
                         // span 1 fills one column.
                         GridLayoutManager gridLayoutManager = new GridLayoutManager (getContext (), getGridRowCount ());

                         // The header rule wins. When both header and paging are enabled, only
                         // this lookup is installed, and the loading row is sized by its position
                         // like any other item.
                         if (isHeaderEnabledGrid ())
                         {
                                 gridLayoutManager.setSpanSizeLookup (new GridLayoutManager.SpanSizeLookup ()
                                          {
                                                   @Override
                                                   public int getSpanSize (int position)
                                                          {
                                                                   // With 3 columns the divisor is 4, so positions 0, 4
                                                                   // and 8 span all 3 columns, and each is followed by
                                                                   // 3 single-column items.
                                                                   if (position % (getGridRowCount () + 1) == 0)
                                                                   {
                                                                            return getGridRowCount ();
                                                                   }
                                                                   else
                                                                   {
                                                                            return 1;
                                                                   }
                                                          }     // getSpanSize ()
                                          }     // new GridLayoutManager.SpanSizeLookup ()
                                            );  // setSpanSizeLookup ()
                        }
                         else if (isPaginationSupported ())
                         {
                                 // Asks the cached adapter for the view type on each layout pass,
                                 // so the footer added by showLoadingFooter is laid out full
                                 // width.
                                 gridLayoutManager.setSpanSizeLookup (new GridLayoutManager.SpanSizeLookup ()
                                          {
                                                   @Override
                                                   public int getSpanSize (int position)
                                                          {
                                                                   // When the loading spinner is being inserted we want to take up the full row
                                                                   if (RowLayoutTypeEnum.fromValue (getRecyclerViewAdapter ().getItemViewType (position)) == RowLayoutTypeEnum.LOADING)
                                                                   {
                                                                            return getGridRowCount ();
                                                                   }

                                                                   // Not loading spinner so take up a single column
                                                                   return 1;
                                                          }     // getSpanSize ()
                                          }     // new GridLayoutManager.SpanSizeLookup ()
                                            );  // setSpanSizeLookup ()
                        }

                         return gridLayoutManager;
                }

         protected abstract boolean                     isHeaderEnabledGrid ();

         @Override
         protected final RecyclerView.ItemAnimator      getListItemAnimator ()
                {
                         return new DefaultItemAnimator ();
                }

         /**
          * The anonymous decoration overrides nothing, so it adds no offsets and draws nothing,
          * yet it still gives onViewCreated an object to pass to addItemDecoration.
          */
         @Override
         protected RecyclerView.ItemDecoration          getListItemDecorator ()
                {
                         // No decoration for grid items
                         return new RecyclerView.ItemDecoration ()
                                {
                                }
                                        ;
                }           // getListItemDecorator ()
        }
