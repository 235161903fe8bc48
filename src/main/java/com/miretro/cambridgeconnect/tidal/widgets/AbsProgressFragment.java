/*
 * Builds and drives a recycler-view screen with a progress container and an optional header above
 * the list. onViewCreated sets up the action bar and inflates the subclass layout. It wires the
 * recycler view from the layout-manager, animator, decoration and adapter hooks, adds a paging
 * scroll listener when isPaginationSupported, and may inflate one of two header layouts. The fetch
 * callbacks then show progress, fill the adapter through getListDataSet and refresh the header
 * through reloadView, or show an error text on failure. mbIsLoading is set by the scroll listener
 * before onFetchMore and cleared by the adding-response and failure callbacks, which both need
 * onViewCreated to have run first.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.diagnostics.WifiBroadcastReceiver;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.TidalActivity;
import com.miretro.cambridgeconnect.tidal.exception.TidalException;
import com.miretro.cambridgeconnect.views.widgets.FloatingActionButton;
import com.velrevo.platinum.UPnP;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Class that provide functionality to support progress indicator
 * and Header Header Tiles like Album Art and Title, Sub Title with Tile Elements
 * <p/>
 * <p/>
 * ___________________________________
 * |      Action Bar                                  |
 * |____________________________
 * |                                              |
 * |     Header Image, Text & Tiles     |
 * --
 * |                                              |
 * |          RecyclerView                   |
 * ___________________________________
 */
public abstract  class                          AbsProgressFragment       extends AbsRequestFragment
{
        /**
         * Holds the progress bar, which displayProgress toggles. onViewCreated throws if the
         * layout lacks it.
         */
        private  LinearLayout                   mProgressBarContainer     ;
        /**
         * Looked up only when displayHeaderView is true. The inflated header is attached inside
         * it, and reloadView makes it visible.
         */
        private  LinearLayout                   mHeaderContainerLayout    ;
        /**
         * Filled once, with one clickable text view per subtitle, by
         * setupHeaderSubTitleHolderLayout; it is used only for the ALBUM_ART_TITLE_SUBTITLE
         * header.
         */
        private  LinearLayout                   mHeaderSubTitleHolderLayout ;

        // Header Views
        private  LinearLayout                   mHeaderContentHolderLayout ;

        /**
         * Stays null when no header layout was inflated. Otherwise Picasso reloads it on each
         * setupHeaderAlbumArt call.
         */
        private  ImageView                      mHeaderAlbumArtImageView  ;
        /**
         * Header button that opens a context menu; displayFloatingActionButton decides whether it
         * is shown.
         */
        private  FloatingActionButton           mFloatingActionButton     ;
        /**
         * Given its text once in onViewCreated. setupHeaderSubTitle hides it when the header item
         * list is empty.
         */
        private  TextView                       mHeaderTitleTextView      ;
        /**
         * Used only by the action-tiles header, where it is visible only when there are more than
         * four header items.
         */
        private  TextView                       mHeaderSubTitleTextView   ;
        /**
         * Shows getFooterText, and turns invisible when that is null.
         */
        private  TextView                       mHeaderFooterTextView     ;

        /**
         * Adapter shared with subclasses. onViewCreated assigns it from getRecyclerViewAdapter,
         * and every render, reload and paging step uses it.
         */
        protected GenericListAdapter            mGenericListAdapter       ;
        /**
         * The layout's recycler_view must be a CustomRecyclerView, because the cast and the
         * empty-view calls rely on it.
         */
        protected CustomRecyclerView            mRecyclerView             ;

        // prevent multiple page requests
        private  boolean                        mbIsLoading               ;

        /**
         * Selects which header layout onViewCreated inflates, and INVALID inflates none. The type
         * also sets the play button size and decides which subtitle setup runs.
         */
        protected enum                          HeaderViewType
                  {
                           INVALID                  ,
                           ALBUM_ART_TITLE_SUBTITLE ,
                           ALBUM_ART_TITLE_ACTION_TILES
                  }     // HeaderViewType



        /**
         * Read once in onActivityCreated. It is true by default, so the fragment takes part in the
         * options menu.
         */
        protected boolean                       shouldHaveOptionsMenu     ()
                  {
                           return true;
                  }     // shouldHaveOptionsMenu ()



        /**
         * With the default INVALID no header is inflated, even when displayHeaderView returns
         * true, so a header needs both methods overridden.
         */
        protected HeaderViewType                getHeaderViewType         ()
                  {
                           return HeaderViewType.INVALID;
                  }     // getHeaderViewType ()



         @Override
         public void                    onActivityCreated   (@Nullable Bundle i_savedInstanceState)
                  {
                           super     .onActivityCreated  (      i_savedInstanceState);
                           setHasOptionsMenu            (shouldHaveOptionsMenu ());
                  }     // onActivityCreated ()



                                        /**
                                         * Invoke this method to inflate your layout resource
                                         * and add views to the inflated layout.
                                         *
                                         * @param fragmentContext Context theme wrapper.
                                         * @param i_container     View group.
                                         * @return The inflated view.
                                         */
         @Override
        @SuppressLint ("InflateParams")
         protected View                 onViewCreated       (ContextThemeWrapper fragmentContext
                        ,                                                        ViewGroup              i_container
                        ,                                                        Bundle                 savedInstanceState
                        )
                  {
                           // Logging
                           Logger.d ("AbsRequestFragment", "onViewCreated() called with: fragmentContext = [" + fragmentContext + "]"
                                          + ", container = [" + i_container + "]"
                                          + ", savedInstanceState = [" + savedInstanceState + "]");

                           // The action bar is set up before inflating, and only when the host is
                           // an AppCompatActivity with a support action bar.
                           setupActionBar ();

                           // Inflate the layout
                           LayoutInflater   inflater      = (LayoutInflater) fragmentContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                           // attachToRoot is false, so the view comes back detached for the caller
                           // to add. The container is still passed so its layout params apply to
                           // the root.
                           View             rootView      = inflater.inflate (getLayoutResourceId (), i_container, false);
                           // A layout without recycler_view raises UnsupportedOperationException;
                           // one whose recycler_view is another class fails the cast.
                           mRecyclerView                  = (CustomRecyclerView) rootView.findViewById (R.id.recycler_view);
                           if (mRecyclerView == null)
                               throw new UnsupportedOperationException ("Layout returned by getLayoutResourceId() should have a RecyclerView");

                           // setup RecyclerView
                           RecyclerView.LayoutManager layoutManager = getRecyclerViewLayoutManager ();
                           // Each hook builds a new layout manager, animator and decoration, so a
                           // recreated view never shares them with an earlier one.
                           mRecyclerView.setLayoutManager            (layoutManager);
                           mRecyclerView.setItemAnimator             (getListItemAnimator ());
                           // addItemDecoration appends, and since each onViewCreated uses a newly
                           // inflated recycler view, each one gets exactly one decoration.
                           mRecyclerView.addItemDecoration           (getListItemDecorator ());
                           // Tells RecyclerView that adapter changes do not change its own size,
                           // so item updates skip a full layout request.
                           mRecyclerView.setHasFixedSize             (true);

                           // if the empty view is defined then set it upon the list
                           if (getEmptyResultTextRes () != -1)
                           {
                                    // Precondition: whenever getEmptyResultTextRes is not -1, the
                                    // layout must contain android.R.id.empty as a TextView.
                                    TextView emptyTextView = (TextView) rootView.findViewById (android.R.id.empty);
                                    emptyTextView.setText    (getEmptyResultTextRes ());

                                    // add the empty view to the recycler view and upon the host view
                                    mRecyclerView.setEmptyView (emptyTextView);
                           }

                           // add the adapter to recycler view
                           mGenericListAdapter = getRecyclerViewAdapter ();
                           // The grid variant returns its cached adapter here and the list variant
                           // a new one. Context menus are registered for the recycler view only
                           // after it has its adapter.
                           mRecyclerView.setAdapter (mGenericListAdapter);
                           // register context-menu
                           registerForContextMenu (mRecyclerView);

                           // The layout must include a LinearLayout with id progressContainer, or
                           // this throws UnsupportedOperationException.
                           mProgressBarContainer = (LinearLayout) rootView.findViewById (R.id.progressContainer);
                           if (mProgressBarContainer == null)
                               throw new UnsupportedOperationException ("Layout returned by getLayoutResourceId() should have a LinearLayout with ProgressBar");

                           // Pagination supported list so add scroller to recycler view
                           if (isPaginationSupported ())
                           {
                               // Added only when paging is supported, once per inflated view.
                               // onScrolled fires on every scroll step, so mbIsLoading stops a
                               // burst of events from requesting several pages at once.
                               mRecyclerView.addOnScrollListener (new RecyclerView.OnScrollListener()
                                          {
                                                    @Override
                                                    public void onScrolled (RecyclerView recyclerView, int dx, int dy)
                                                           {
                                                                    super.onScrolled (recyclerView, dx, dy);

                                                                    // Start loading the next page once the last visible item
                                                                    // is within a quarter of the fetch limit from the end
                                                                    int     iPreLoadItemsCount = getFetchLimit () / 4 ;
                                                                    // Example: a fetch limit of 40 gives a preload
                                                                    // margin of 10. With 50 items, a last visible index
                                                                    // of 40 gives 40 + 10 >= 50, so the next page is
                                                                    // requested while 9 items are still below.
                                                                    int     iVisibleItemCount  = -1                  ;
                                                                    int     iTotalItemCount    = 0                   ;

                                                                    // Handle layout manager layouts
                                                                    if (recyclerView.getLayoutManager () instanceof LinearLayoutManager)
                                                                    {
                                                                             LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager ();
                                                                             // Despite the variable name this holds a zero-based
                                                                             // position, not a count of visible items.
                                                                             iVisibleItemCount                       =     linearLayoutManager.findLastVisibleItemPosition ();
                                                                             iTotalItemCount                         =     linearLayoutManager.getItemCount ();
                                                                    }
                                                                    else if (recyclerView.getLayoutManager () instanceof GridLayoutManager)
                                                                    {
                                                                             GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager ();

                                                                             // result unused
                                                                             gridLayoutManager.findLastVisibleItemPosition ();

                                                                             iVisibleItemCount                = gridLayoutManager.findLastVisibleItemPosition ();
                                                                             iTotalItemCount                  = gridLayoutManager.getItemCount           ();
                                                                    }
                                                                    else
                                                                    {
                                                                             iVisibleItemCount = -1;
                                                                             iTotalItemCount   = -1;
                                                                    }

                                                                    // If not loading and total not reached
                                                                    if (!mbIsLoading && !hasReachedTotal ())
                                                                    {
                                                                             // Last visible item near the end of the list
                                                                             if (iVisibleItemCount + iPreLoadItemsCount >= iTotalItemCount)
                                                                             {
                                                                                      // Set before the footer is shown and onFetchMore is
                                                                                      // called, so scroll events during the request fail
                                                                                      // the !mbIsLoading test.
                                                                                      // renderViewWithAddingResponse or onFetchFailure
                                                                                      // clears it.
                                                                                      mbIsLoading = true;
                                                                                      // Display footer loading spinner
                                                                                      mGenericListAdapter.showLoadingFooter ();
                                                                                      // Perform the fetch of required amount of items
                                                                                      onFetchMore ();
                                                                             }
                                                                    }
                                                           }     // onScrolled ()
                                          } );  // addOnScrollListener ()
                           }   // if (isPaginationSupported ())

                           // displayHeaderView defaults to false, so without an override no header
                           // is looked up or inflated.
                           if (displayHeaderView ())
                           {
                               mHeaderContainerLayout = (LinearLayout) rootView.findViewById (R.id.headerContainer);
                               // A layout without headerContainer simply gets no header.
                               if (mHeaderContainerLayout != null)
                               {
                                   // Create the container view and add into list
                                   ViewGroup      layout  = null;

                                    // For now this just determines which view to inflate
                                    switch (getHeaderViewType ())
                                    {
                                             // With attachToRoot true, inflate returns the root.
                                             // layout is therefore mHeaderContainerLayout itself,
                                             // holding the new header, and the lookups below
                                             // search that container.
                                             case ALBUM_ART_TITLE_SUBTITLE:
                                                     {
                                                              layout = (ViewGroup) inflater.inflate (R.layout.generic_primary_header_layout, mHeaderContainerLayout, true);
                                                     }
                                                     break;

                                             // Same as above for the secondary header, which is
                                             // the type setupHeaderSubTitle and the smaller button
                                             // size apply to.
                                             case ALBUM_ART_TITLE_ACTION_TILES:
                                                     {
                                                              layout = (ViewGroup) inflater.inflate (R.layout.generic_secondary_header_layout, mHeaderContainerLayout, true);
                                                     }
                                                     break;

                                             // layout stays null, so no header view is looked up
                                             // and all of them remain null.
                                             case INVALID:
                                                     {
                                                     }
                                                     break;
                                   }

                                   if (layout != null)
                                   {
                                       // Setup Album Art
                                       mHeaderAlbumArtImageView = (ImageView) layout.findViewById (R.id.headerImageView);
                                       // reloadView runs each setup call below again once data
                                       // arrives. The methods that add child views add them only
                                       // while their holder is empty, so the children are not
                                       // duplicated.
                                       setupHeaderAlbumArt ();

                                       // Setup the floating action button
                                       mFloatingActionButton = (FloatingActionButton) layout.findViewById (R.id.headerPlayIconImageView);
                                       setupFloatingActionButton ();

                                       // Setup Header Title
                                       mHeaderTitleTextView = (TextView) layout.findViewById (R.id.headerTitleTextView);
                                       // The title is set only here and reloadView does not set it
                                       // again, so it uses whatever getHeaderTitleText returns
                                       // when the view is created.
                                       if (mHeaderTitleTextView != null && getHeaderTitleText () != null)
                                       {
                                           mHeaderTitleTextView.setText (getHeaderTitleText ());
                                       }

                                       // Setup Header SubTitle
                                       mHeaderSubTitleTextView = (TextView) layout.findViewById (R.id.headerSubTitleTextView);
                                       setupHeaderSubTitle ();

                                       // Setup SubTitle Holder Layout
                                       mHeaderSubTitleHolderLayout = (LinearLayout) layout.findViewById (R.id.headerSubTitleHolderLayout);
                                       setupHeaderSubTitleHolderLayout ();

                                       // Setup footer text
                                       mHeaderFooterTextView = (TextView) layout.findViewById (R.id.headerFooterTextView);
                                       setupHeaderFooterText ();

                                       // Get the header tile holder layout
                                       mHeaderContentHolderLayout = (LinearLayout) layout.findViewById (R.id.headerContentHolderLayout);
                                       // Tiles are added now only if getHeaderContentItems is
                                       // already non-null; otherwise a later reloadView adds them.
                                       setupHeaderContentTiles ();
                                   }   // if (layout != null)
                               }   // if (mHeaderContainerLayout != null)
                           }   // if (displayHeaderView ())

                           // The root is returned unattached, with any header already attached
                           // inside its own container.
                           return rootView;
                  }     // onViewCreated ()



        /**
         * INVISIBLE rather than GONE keeps the footer's space in the header while there is no
         * text.
         */
        private   void                  setupHeaderFooterText ()
                  {
                           if (mHeaderFooterTextView != null)
                           {
                               if (getFooterText () != null)
                               {
                                   mHeaderFooterTextView.setVisibility (View.VISIBLE);
                                   mHeaderFooterTextView.setText       (getFooterText ());
                               }
                               else
                               {
                                   mHeaderFooterTextView.setVisibility (View.INVISIBLE);
                               }
                           }
                  }     // setupHeaderFooterText ()



        /**
         * Runs when the view is created and on each reloadView. The size and all listeners are
         * applied again each time, replacing the earlier listeners.
         */
        private   void                  setupFloatingActionButton ()
                  {
                           // If the action button defined then for now set its with context menu
                           // listener
                           if (mFloatingActionButton != null)
                           {
                                    // button size depends on the header view type
                                    if (getHeaderViewType () == HeaderViewType.ALBUM_ART_TITLE_ACTION_TILES)
                                    {
                                             mFloatingActionButton.setSize (0);
                                    }
                                    else
                                    {
                                            mFloatingActionButton.setSize (1);
                                    }

                                    // If we have a floating action button then we can display it
                                    if (displayFloatingActionButton ())
                                    {
                                             // Show the floating action button
                                             mFloatingActionButton.setVisibility (View.VISIBLE);

                                             // Invoke the context menu from the floating button view
                                             mFloatingActionButton.setOnClickListener (new View.OnClickListener()
                                                    {
                                                             // A click opens the same context menu as a long
                                                             // click; the listener set below fills that menu.
                                                             @Override
                                                             public void onClick (View view)
                                                                    {
                                                                             view.showContextMenu ();
                                                                    }
                                                    }     // View.OnClickListener ()
                                                     );  // setOnClickListener ()

                                             // Handle floating action on long click
                                             mFloatingActionButton.setOnLongClickListener (new View.OnLongClickListener ()
                                                    {
                                                             // Returning true consumes the long click, so no
                                                             // click event follows it.
                                                             @Override
                                                             public boolean onLongClick (View view)
                                                                    {
                                                                             view.showContextMenu ();
                                                                             return true;
                                                                    }
                                                    }     // View.OnLongClickListener ()
                                                     );  // setOnLongClickListener ()

                                             // handle Context menu as well
                                             mFloatingActionButton.setOnCreateContextMenuListener (new View.OnCreateContextMenuListener ()
                                                    {
                                                             // Routes to onCreateContextMenuItem, which sees a
                                                             // FloatingActionButton and inflates the folder menu
                                                             // after checking the UPnP service and device.
                                                             @Override
                                                             public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
                                                                    {
                                                                             onCreateContextMenuItem (menu, view, menuInfo);
                                                                    }     // onCreateContextMenu ()
                                                    }     // View.OnCreateContextMenuListener ()
                                                     );  // setOnCreateContextMenuListener ()
                                    }   // if (displayFloatingActionButton ())
                                    else
                                    {
                                             // Held and ready for when valid
                                             mFloatingActionButton.setVisibility (View.GONE);
                                    }
                           }   // if (mFloatingActionButton != null)
                  }     // setupFloatingActionButton ()



         /**
          * Defaults to false, which leaves the play button GONE.
          */
         protected boolean                      displayFloatingActionButton ()
                  {
                           return false;
                  }



         /**
          * Set up the header subtitle text for the action tiles header.
          */
        private   void                          setupHeaderSubTitle         ()
                  {
                           // Only the action tiles header has a single subtitle text
                           if (getHeaderViewType () == HeaderViewType.ALBUM_ART_TITLE_ACTION_TILES)
                           {
                               // Unless both the view and the text exist, nothing changes here,
                               // including visibility.
                               if (mHeaderSubTitleTextView != null && getHeaderSubTitleText () != null)
                               {
                                   mHeaderSubTitleTextView.setText (getHeaderSubTitleText ());
                                   // add call back listener
                                   mHeaderSubTitleTextView.setOnClickListener (new View.OnClickListener ()
                                               {
                                                        // getHeaderSubTitleText is read again when clicked,
                                                        // so the click passes the text current at that
                                                        // moment.
                                                        @Override
                                                        public void onClick (View view)
                                                               {
                                                                        // -1 marks that no subtitle key applies
                                                                        onHeaderSubTitleClicked (-1, getHeaderSubTitleText ());
                                                               }
                                               }     // View.OnClickListener ()
                                                );  // setOnClickListener ()

                                   // With a null item list, the subtitle and title keep their
                                   // current visibility.
                                   if (getHeaderContentItems () != null)
                                   {
                                       // The subtitle is shown only when there are more items than
                                       // the four tiles that setupHeaderContentTiles adds: 4 items
                                       // hide it, 5 show it.
                                       if (getHeaderContentItems ().size () <= 4)
                                       {
                                           mHeaderSubTitleTextView.setVisibility (View.INVISIBLE);
                                       }
                                       else
                                       {
                                           mHeaderSubTitleTextView.setVisibility (View.VISIBLE);
                                       }
                                       // An empty but non-null item list hides the header title,
                                       // and any item shows it.
                                       if (getHeaderContentItems ().size () < 1)
                                       {
                                           mHeaderTitleTextView.setVisibility (View.INVISIBLE);
                                       }
                                       else
                                       {
                                           mHeaderTitleTextView.setVisibility (View.VISIBLE);
                                       }
                                   }   // if (getHeaderContentItems () != null)
                               }   // if (mHeaderSubTitleTextView != null && getHeaderSubTitleText () != null)
                           }   // if (getHeaderViewType () == HeaderViewType.ALBUM_ART_TITLE_ACTION_TILES)
                  }     // setupHeaderSubTitle ()



        /**
         * Applies only to the ALBUM_ART_TITLE_SUBTITLE header, with a non-empty SparseArray and an
         * empty holder. The empty-holder test means the holder is filled once, although reloadView
         * calls this again.
         */
        private   void                          setupHeaderSubTitleHolderLayout ()
                  {
                           // Create a clickable text view for each subtitle
                           if ((getHeaderViewType () == HeaderViewType.ALBUM_ART_TITLE_SUBTITLE)
                                    &&
                                     (mHeaderSubTitleHolderLayout != null)
                                    &&
                                     (getHeaderSubTitles () != null)
                                    &&
                                     (getHeaderSubTitles ().size () > 0)
                                    &&
                                     (mHeaderSubTitleHolderLayout.getChildCount () == 0)
                               )
                           {
                                    // Create inflater
                                    LayoutInflater inflater = LayoutInflater.from (getContext ());

                                    // Walks the SparseArray by index, which follows ascending key
                                    // order, and skips entries whose value is null.
                                    for (int   iCnt = 0;  iCnt < getHeaderSubTitles ().size ();  iCnt++)
                                    {
                                             if (getHeaderSubTitles ().valueAt (iCnt) != null)
                                             {
                                                      // Inflated without a parent, so the text view gets
                                                      // the holder's default layout params when it is
                                                      // added.
                                                      final TextView    subTitleTextView = (TextView) inflater.inflate (R.layout.layout_subtitle_text, null, false);
                                                      StringBuilder     stringBuilder    = new StringBuilder (getHeaderSubTitles ().valueAt (iCnt));

                                                      // Separate from the next subtitle
                                                      if ((getHeaderSubTitles ().size () != 1) && (iCnt < (getHeaderSubTitles ().size () - 1)))
                                                      {
                                                          // ", " follows every index except the last. With
                                                          // three subtitles A, B and C the views read "A, ",
                                                          // "B, " and "C".
                                                          stringBuilder.append (", ");
                                                      }

                                                      subTitleTextView.setText            (stringBuilder);

                                                      // Pass in the key and value of the selected sub-title
                                                      final int   nKey = iCnt;
                                                      // On click, the key and value at index nKey come
                                                      // from a fresh getHeaderSubTitles call, so the hook
                                                      // gets a real key, where the action-tiles subtitle
                                                      // passes -1.
                                                      subTitleTextView.setOnClickListener (new View.OnClickListener ()
                                                                  {
                                                                           @Override
                                                                           public void onClick (View view)
                                                                                  {
                                                                                           onHeaderSubTitleClicked (getHeaderSubTitles ().keyAt   (nKey)
                                                                                                          , getHeaderSubTitles ().valueAt (nKey)
                                                                                                          );
                                                                                  }
                                                                  }     // View.OnClickListener ()
                                                           );  // setOnClickListener ()

                                                      mHeaderSubTitleHolderLayout.addView (subTitleTextView);
                                             }  // if (getHeaderSubTitles ().valueAt (iCnt) != null)
                                    }   // for (int iCnt = 0;  iCnt < getHeaderSubTitles ().size ();  iCnt++)
                           }
                  }     // setupHeaderSubTitleHolderLayout ()



        /**
         * Runs when the view is created and on each reloadView, so a URI that is only known after
         * the fetch is loaded then. getHeaderDefaultAlbumArt serves as the placeholder.
         */
        private   void                          setupHeaderAlbumArt ()
                  {
                           // ImageView for album art
                           if (mHeaderAlbumArtImageView != null)
                           {
                               // if valid ImageView and URL then fetch the URL into the ImageView
                               // Note: URL may not be valid at this point
                               Picasso.with (getContext ())
                                        .load (getHeaderAlbumArtUri ())
                                        .placeholder (getHeaderDefaultAlbumArt ())
                                        .into (mHeaderAlbumArtImageView);

                               // Handle Click events
                               mHeaderAlbumArtImageView.setOnClickListener (new View.OnClickListener ()
                                                          {
                                                                   // Forwards to onHeaderAlbumArtClicked, which does
                                                                   // nothing by default.
                                                                   @Override
                                                                   public void onClick (View view)
                                                                          {
                                                                                   onHeaderAlbumArtClicked ();
                                                                          }     // onClick ()
                                                          } )      // setOnClickListener ()
                                           ;           // mHeaderAlbumArtImageView.setOnClickListener ()
                           }   // if (mHeaderAlbumArtImageView != null)
                  }     // setupHeaderAlbumArt ()



        /**
         * Needs the holder view and a non-null item list. reloadView calls this again, so the
         * tiles appear once data exists.
         */
        private   void                          setupHeaderContentTiles ()
                  {
                           if ((mHeaderContentHolderLayout != null)  &&  (getHeaderContentItems () != null))
                           {
                                    // Only populate once
                                    if (mHeaderContentHolderLayout.getChildCount () == 0)
                                    {
                                             // Create inflater
                                             LayoutInflater inflater = LayoutInflater.from (getContext ());

                                             // Count of tiles added
                                             int iCnt = 0;

                                             // Set the weight on layout
                                             mHeaderContentHolderLayout.setWeightSum (1.0f);

                                             for (final ListItem listItem : getHeaderContentItems ())
                                             {
                                                      // Now set the layout params
                                                      final ViewGroup layout = (ViewGroup) inflater.inflate (R.layout.tiles_layout_grid_text_art, null, false);
                                                      if (layout != null)
                                                      {
                                                               // A width of 0 with weight 0.25, out of the weight
                                                               // sum of 1.0 set above, gives each tile a quarter of
                                                               // the row. With two items the tiles fill half the
                                                               // row and the rest stays empty.
                                                               LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (0
                                                                        ,   LinearLayout.LayoutParams.WRAP_CONTENT
                                                                        ,   0.25f
                                                                        );
                                                               // Display the album art and title of the tile
                                                               ImageView imageView = (ImageView) layout.findViewById (R.id.albumArtImageView);
                                                               // Each tile loads its own art, with the
                                                               // missing-album image as placeholder.
                                                               if (imageView != null)
                                                               {
                                                                   // if valid image and URL then fetch the URL
                                                                   Picasso.with (getContext ())
                                                                            .load (listItem.getAlbumArtURI ())
                                                                            .placeholder (R.drawable.missing_artwork_album)
                                                                            .into (imageView);
                                                               }

                                                               // Get the text view from the inflated and populate
                                                               TextView    textView    = (TextView) layout.findViewById (R.id.titleTextView);
                                                               // A null title leaves the text from the tile layout
                                                               // unchanged.
                                                               if ((textView != null) && (listItem.getTitle () != null))
                                                               {
                                                                   textView.setText (listItem.getTitle ());
                                                               }

                                                               // Handle Click events
                                                               imageView.setOnClickListener (new View.OnClickListener ()
                                                                          {
                                                                                   // The captured final loop variable makes each tile
                                                                                   // report its own item.
                                                                                   @Override
                                                                                   public void onClick (View view)
                                                                                          {
                                                                                                   // pass in the selected item
                                                                                                   onHeaderTileClicked (listItem);
                                                                                          }     // onClick ()
                                                                          }     // View.OnClickListener ()
                                                                           );  // setOnClickListener ()

                                                               mHeaderContentHolderLayout.addView (layout, params);
                                                               // Show at most four tiles
                                                               iCnt ++;
                                                               // The count rises only for inflated tiles, and the
                                                               // loop stops at the fourth, so at most four tiles
                                                               // are added and later items are ignored.
                                                               if (iCnt == 4)
                                                               {
                                                                   break;
                                                               }
                                                      }   // if (layout != null)
                                             }   // for (final ListItem listItem : getHeaderContentItems ())
                                    }   // if (mHeaderContentHolderLayout.getChildCount () == 0)
                           }   // if ((mHeaderContentHolderLayout != null)  &&  (getHeaderContentItems () != null))
                  }     // setupHeaderContentTiles ()



        /**
         * Hook with no default behaviour; override it to react to clicks on the header art.
         */
        protected void                          onHeaderAlbumArtClicked ()
                  {
                           ;     // Do nothing
                  }     // onHeaderAlbumArtClicked ()



        /**
         * Hook called with the item of the tile whose image was clicked; it does nothing by
         * default.
         */
        protected void                          onHeaderTileClicked     (ListItem selectedItem)
                  {
                           ;     // Do nothing
                  }     // onHeaderTileClicked ()



        /**
         * nKey is a SparseArray key from the subtitle holder, or -1 from the action-tiles
         * subtitle.
         */
        protected void                          onHeaderSubTitleClicked (int nKey, String subTitle)
                  {
                           ;     // Do nothing
                  }



        /**
         *
         * Title Displayed on Action Bar
         *
         * @return Action Bar Title
         */
        protected abstract String               getActionBarTitle         ();



        /**
         *
         * Drawable Resource used as the icon in the Action Bar
         *
         * @return Integer resource value of the Icon
         */
        protected abstract int                  getActionBarIconRes       ();



        /**
         *
         * Set up the Action Bar title and icons
         *
         */
        private   void                          setupActionBar ()
                  {
                           // Logging
                           Logger.d ("AbsRequestFragment", "setupActionBar() called");

                           // Setup the Action Bar
                           FragmentActivity activity = getActivity ();
                           // Hosts that are not an AppCompatActivity, or that have no support
                           // action bar, leave the action bar untouched.
                           if (activity instanceof AppCompatActivity)
                           {
                                    AppCompatActivity compatActivity = (AppCompatActivity) activity;
                                    ActionBar         actionBar;

                                    actionBar = compatActivity.getSupportActionBar ();
                                    // A null title leaves the current title, and -1 for either
                                    // icon leaves that icon unchanged.
                                    if (actionBar != null)
                                    {
                                    // Set the action bar title
                                    if (getActionBarTitle () != null)
                                        actionBar.setTitle (getActionBarTitle ());

                                    // Home as up indicator
                                    if (getHomeAsUpIndicatorIconRes () != -1)
                                        actionBar.setHomeAsUpIndicator (getHomeAsUpIndicatorIconRes ());

                                    // Action Bar icon
                                    if (getActionBarIconRes () != -1)
                                        actionBar.setIcon (getActionBarIconRes ());
                                    }   // if (actionBar != null)
                           }   // if (activity instanceof AppCompatActivity)
                  }     // setupActionBar ()



        /**
         * Return -1 to keep the current up indicator.
         */
        protected abstract int                  getHomeAsUpIndicatorIconRes ();



        /**
         * The layout needs recycler_view as a CustomRecyclerView and a progressContainer
         * LinearLayout. android.R.id.empty is needed only when an empty text is used, and
         * headerContainer only for a header.
         */
        protected abstract int                  getLayoutResourceId ();



        /**
         * The fetch so need to display the progress bar
         */
        @Override
        protected void                          onFetchStarted            ()
                  {
                           // Logging
                           Logger.d ("AbsRequestFragment", "onFetchStarted() called");

                           // Shows the progress container, which reloadView and onFetchFailure
                           // hide again.
                           displayProgress (View.VISIBLE);
                  }     // onFetchStarted ()



        /**
         *
         * @param nVisibility Visibility to apply to the progress container
         */
        protected void                          displayProgress    (int nVisibility)
                  {
                           // Does nothing until onViewCreated has found the container.
                           if (mProgressBarContainer != null)
                               mProgressBarContainer.setVisibility (nVisibility);
                  }     // displayProgress ()



        /**
         * Replace the adapter contents with the fetched data
         *
         * @param unknownResponse The fetched response
         */
        @Override
        protected void                          renderViewWithResponse    (Object unknownResponse)
                  {
                           // Logging
                           Logger.d ("AbsRequestFragment", "renderViewWithResponse() called with: fetchedResponse = [" + unknownResponse + "]");

                           // Validate remains correct and add playable items into adapter
                           if (getView () != null)
                           {
                               // If we have data to add reload on screen view
                               mGenericListAdapter.clearAndAdd (getListDataSet (unknownResponse));
                               // Runs only while the view exists, so a late response is dropped.
                               // The items were replaced, not appended, and this path leaves the
                               // loading footer and mbIsLoading as they are.
                               reloadView                      ();
                           }
                  }     // renderViewWithResponse ()



        /**
         * Append the fetched data to the adapter
         *
         * @param unknownResponse The fetched response
         */
        @Override
        protected void                          renderViewWithAddingResponse (Object unknownResponse)
                  {
                           // Logging
                           Logger.d ("AbsRequestFragment", "renderViewWithAddingResponse() called with: fetchedResponse = [" + unknownResponse + "]");

                           // Validate remains correct
                           if (getView () != null)
                           {
                                   // The footer is removed before the page is appended, so new
                                   // items follow the last real item. Clearing mbIsLoading lets
                                   // the next scroll near the end request another page.
                                   if (isPaginationSupported ())
                                   {
                                            mGenericListAdapter.hideLoadingFooter ();
                                            // Reset it from here
                                            mbIsLoading = false;
                                   }

                                   // Append the new items
                                   mGenericListAdapter.add (getListDataSet (unknownResponse));

                                   // If we have data to add reload on screen view
                                   mRecyclerView.updateEmptyViewText (getEmptyResultTextRes ());
                                   // Before this, the empty text is set back to the normal
                                   // message, replacing any error text from onFetchFailure.
                                   reloadView ();
                           }      // if (getView () != null)
                  }     // renderViewWithAddingResponse ()



        /**
         * Called after each successful response. It notifies the adapter of a full change and
         * hides the progress. When the header is enabled and its container was found, it shows the
         * header and reruns every header setup except the title.
         */
        protected void                          reloadView ()
                  {
                           // Refresh the list
                           mGenericListAdapter.notifyDataSetChanged ();

                           // Exit loading screen
                           displayProgress (View.GONE);

                           // Show and refresh the header
                           if (displayHeaderView ())
                           {
                                   // Null when the layout has no headerContainer, in which case
                                   // the header refresh is skipped.
                                   if (mHeaderContainerLayout != null)
                                   {
                                           mHeaderContainerLayout.setVisibility (View.VISIBLE);
                                           setupHeaderAlbumArt          ();
                                           setupHeaderContentTiles      ();
                                           setupHeaderSubTitle          ();
                                           setupHeaderSubTitleHolderLayout ();
                                           setupHeaderFooterText        ();
                                           setupFloatingActionButton    ();
                                   }
                            }
                  }     // reloadView ()



        /**
         * Clear the list and start a new fetch
         */
        protected void                          reloadListAndStartFetch   ()
                  {
                           // Clear adapter and start new fetch
                           mGenericListAdapter.clear              ();
                           // Notified at once, so the old rows disappear before the new fetch
                           // begins.
                           mGenericListAdapter.notifyDataSetChanged ();

                           onFetchStarted  ();
                           // Hides the empty view so its text does not appear behind the progress
                           // while the list is blank.
                           mRecyclerView.hideEmptyView      ();
                           // Starts the fetch without touching mbIsLoading.
                           onFetchMore     ();
                  }     // reloadListAndStartFetch ()



        /**
         * The fetch so need to let user know of any issues
         *
         * @param tidalException The value of the tidalException encountered
         */
        @Override
        protected void                          onFetchFailure      (TidalException tidalException)
                  {
                           // Logging
                           Logger.d ("AbsRequestFragment", "onFetchFailure() called with: " + "errorEnum= [" + tidalException.getErrorEnum () + "]");

                           // Nothing changes once the view is gone. The log call above already
                           // requires a non-null exception.
                           if (getView () != null)
                           {
                                   displayProgress (View.GONE);
                                   // Display error
                                   WifiBroadcastReceiver.mWifiStates wifiState = SMApplication.getInstance ().getWifiState ();
                                   // A CONNECTED Wi-Fi state gives the connection-problem text,
                                   // and any other state gives the limited Wi-Fi text.
                                   if (wifiState == WifiBroadcastReceiver.mWifiStates.CONNECTED)
                                   {
                                        // valid wireless network connection
                                        mRecyclerView.updateEmptyViewText (R.string.tidal_problem_with_the_connection);
                                   }
                                   else
                                   {
                                        // otherwise no wireless connection
                                        mRecyclerView.updateEmptyViewText (R.string.limited_wifi);
                                   }

                                   // Hide progress and return the loading more to default
                                   if (isPaginationSupported ())
                                   {
                                           // Matches the adding path: the footer goes away and
                                           // mbIsLoading is cleared, so a later scroll near the
                                           // end calls onFetchMore again.
                                           mGenericListAdapter.hideLoadingFooter ();
                                           // allow further page fetches
                                           mbIsLoading = false;
                                   }
                           }   // if (getView () != null)
                  }     // onFetchFailure ()



        /**
         * Serves both the play button and list items. With no UPnP service it shows an error, and
         * with no current device it asks the host for a dialog, returning with the menu empty in
         * both cases; the host must be a TidalActivity for that cast. Otherwise the play button
         * gets the folder menu and every other view gets getMenuLayoutResourceId.
         */
        protected void                          onCreateContextMenuItem   (ContextMenu  contextMenu,  View view, ContextMenu.ContextMenuInfo contextMenuInfo)
                  {
                           // test for service in onCreateContextMenuItem () rather than onViewCreated ()
                           UPnP uPnPController = SMApplication.getInstance ().getUPnP ();
                           // Validate UPnPController service
                           if (uPnPController == null)
                           {
                               SMApplication.getInstance ().showError (getActivity (),getResources ().getString (R.string.no_cambridge_connect_upnp_service));
                               return;
                           }

                           if (uPnPController.getCurrentDevice () == null)
                           {
                               ((TidalActivity) getActivity ()).displayNoConnectionToDeviceDialog ();
                               return;
                           }
                           // otherwise display the views context menu
                           MenuInflater menuInflater = getActivity ().getMenuInflater ();

                           // Determine if context menu requested by FAB button?
                           if (view != null && view instanceof FloatingActionButton)
                           {
                               // Show the standard floating action button context menu
                               menuInflater.inflate (R.menu.folder_menu_context, contextMenu);
                           }
                           else
                           {
                               // Inflate based upon derived class resource
                               menuInflater.inflate (getMenuLayoutResourceId (), contextMenu);
                           }
                  }     // onCreateContextMenuItem ()



        /**
         * Menu for list items; the play button always uses the folder menu instead.
         */
        protected int                           getMenuLayoutResourceId ()
                  {
                           return R.menu.tidal_track_context_menu;
                  }     // getMenuLayoutResourceId ()



        /**
         * Gates both the header lookup in onViewCreated and the header refresh in reloadView.
         */
        protected boolean                       displayHeaderView       ()
                  {
                           return false;
                  }



        /**
         * Placeholder drawable for the header art.
         */
        protected int                           getHeaderDefaultAlbumArt ()
                  {
                           return R.drawable.missing_artwork_track;
                  }



        /**
         * Read only in onViewCreated; null leaves the title text from the layout.
         */
        protected String                        getHeaderTitleText       ()
                  {
                           return null;
                  }



        /**
         * Used only by the action-tiles header. Null leaves the subtitle without text or click
         * listener.
         */
        protected String                        getHeaderSubTitleText    ()
                  {
                           return null;
                  }



        /**
         * Returning null makes the header footer invisible.
         */
        protected String                        getFooterText           ()
                  {
                           return null;
                  }



        /**
         * Its keys are passed back on subtitle clicks. Null or empty skips the subtitle holder.
         */
        protected SparseArray<String>           getHeaderSubTitles ()
                  {
                           return null;
                  }



        /**
         * Loaded into the header art on each setupHeaderAlbumArt call.
         */
        protected String                        getHeaderAlbumArtUri     ()
                  {
                           return null;
                  }



        /**
         * At most four items become header tiles, and in the action-tiles header the count also
         * drives title and subtitle visibility. Null skips all of this.
         */
        protected List<ListItem>                getHeaderContentItems    ()
                   {
                            return null;
                   }



        /**
         * Returning -1 skips the empty view in onViewCreated. Otherwise this text is also restored
         * after each appended page.
         */
        protected int                           getEmptyResultTextRes     ()
                  {
                           return R.string.tidal_no_data_available;
                  }     // getEmptyResultTextRes ()



        /**
         * Called once per onViewCreated; the grid variant also reaches it from its span lookup.
         */
        protected abstract     GenericListAdapter               getRecyclerViewAdapter ();



        protected abstract     RecyclerView.ItemAnimator        getListItemAnimator    ();


        /**
         * Added once to each newly inflated recycler view.
         */
        protected abstract     RecyclerView.ItemDecoration      getListItemDecorator   ();



        protected abstract     RecyclerView.LayoutManager       getRecyclerViewLayoutManager ();



        /**
         * Converts a fetched response into list items for both render paths:
         * renderViewWithResponse replaces the adapter contents with them, and
         * renderViewWithAddingResponse appends them.
         */
        protected abstract     List<ListItem>                   getListDataSet               (Object i_oItem);



        /**
         * Read when the view is created, which fixes whether the scroll listener exists for that
         * view. It is also checked on each appended page and each failure.
         */
        protected abstract boolean              isPaginationSupported   ();



        /**
         * False by default, so paging goes on whenever the list nears its end and no load is
         * running.
         */
        protected boolean                       hasReachedTotal          ()
                  {
                           return false;
                  }



        /**
         * Reached through mListGridItemListener, which always reports the click as consumed.
         */
        protected abstract void                 onItemClicked            (View view, ListItem selectedItem, int position);



        /**
         * The result goes back to the adapter as is; the default true consumes the long click.
         */
        protected       boolean                 onItemLongClicked        (View view, ListItem selectedItem, int position)
                  {
                           return true;
                  }



        /**
         * Listener to handle click, long click and context menu within the layout of item.
         */
        protected final GenericListAdapter.ListGridItemListener   mListGridItemListener
                  = new GenericListAdapter.ListGridItemListener ()
                           {
                                     /**
                                      * Listener callback indicating that item in the list was clicked
                                      *
                                      * @param view         Inflated on-screen view holding the clicked item.
                                      * @param selectedItem Object holding meta-data definition.
                                      * @param nPosition    Index in the adapter list of item.
                                      *
                                      * @return True if the click was handled.
                                      */
                                      @Override
                                      public boolean onItemClicked (View view, ListItem selectedItem, int nPosition)
                                             {
                                                      // The listener is a field set when the fragment is
                                                      // constructed, so subclasses can pass it to the
                                                      // adapters they create in getRecyclerViewAdapter.
                                                      AbsProgressFragment.this.onItemClicked (view, selectedItem, nPosition);
                                                      // consume the event
                                                      return true;
                                             }     // onItemClicked ()



                                     /**
                                      * Listener callback indicating that item in the list was long clicked
                                      *
                                      * @param view         Inflated on-screen view holding the long clicked item.
                                      * @param selectedItem Object holding meta-data definition.
                                      * @param nPosition    Index in the adapter list of item.
                                      *
                                      * @return True if the long click was handled.
                                      */
                                      @Override
                                      public boolean onItemLongClicked (View view, ListItem selectedItem, int nPosition)
                                             {
                                                      return (AbsProgressFragment.this.onItemLongClicked (view, selectedItem, nPosition));
                                             }     // onItemLongClicked ()



                                      @Override
                                      public boolean onCreateContextMenu (ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
                                             {
                                                      // List items use the same menu builder as the play
                                                      // button. Since the item view is not a
                                                      // FloatingActionButton, getMenuLayoutResourceId
                                                      // chooses the menu.
                                                      AbsProgressFragment.this.onCreateContextMenuItem (contextMenu, view, contextMenuInfo);
                                                      // consume the event
                                                      return true;
                                             }     // onCreateContextMenu ()
                          }     // mListGridItemListener
                                 ;
        }
