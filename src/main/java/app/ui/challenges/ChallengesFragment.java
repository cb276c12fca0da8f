/*
 * Shows a paged grid of challenges under a banner header, with a footer spinner for appended pages
 * and a pull indicator for reloads. onViewCreated wires up the header, footer, adapter, scroll
 * listener and refresh layout, then posts the first loadChallenges(true) and loadBanner.
 * loadChallenges asks for page pageNum; its listener parses rows into challengeData, which the
 * adapter shares, takes rows and rowsPerPage from the response and ends in stopLoading. The scroll
 * listener starts the next page only when no load is running and hasMorePages holds; isAppending
 * picks the indicator and tells a failure to step pageNum back.
 */
package app.ui.challenges;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import app.challenge.DensityUtils;
import app.request.RequestManager;
import api.ChallengeApi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.Gson;
import com.prirario.MainActivity;
import com.prirario.R;
import com.prirario.helpers.GridViewWithHeaderAndFooter;
import com.prirario.model.Banner;
import com.prirario.views.challenges.categories.ChallengeCategoriesActivity;
import com.prirario.views.challenges.create.Activity_CreatePublicChallenge;
import com.prirario.views.challenges.publications.PublicationsActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private View headerView;
    private LinearLayout loadingLayout;
    private ProgressBar progressBar;
    private ChallengesAdapter adapter;
    /**
     * Holds the parsed response, then is reused for each challenge element while the rows are
     * read.
     */
    private JSONObject jObj;
    private SwipeRefreshLayout refreshLayout;
    private GridViewWithHeaderAndFooter gridView;
    private ImageView bannerView;
    private JSONArray jArrChallenges;
    /**
     * Shared by reference with the adapter; it is cleared and filled in place and never replaced.
     */
    private ArrayList<HashMap<String, String>> challengeData = new ArrayList<>();
    /**
     * These keys name both the JSON fields read from each challenge and the map keys the adapter
     * reads back.
     */
    static String challengeIdKey = "challenge_id";
    static String hashtagKey = "challenge_hashtag";
    static String pictureKey = "movie_picture_chlg";
    static String publicationIdKey = "publicationId";
    static String challengeIdCapsKey = "challengeID";
    /**
     * Zero-based page index sent to the server; the scroll listener raises it before each appended
     * load.
     */
    private int pageNum = 0;
    /**
     * Total row count from the response's totalRow; while it is 0, as after resetPaging,
     * hasMorePages is false.
     */
    private int rows = 0;
    /**
     * Default page size until a response supplies rowPerPage.
     */
    private int rowsPerPage = 30;
    /**
     * True from the start of loadChallenges until stopLoading; the scroll listener starts no page
     * while it is set.
     */
    private boolean isLoading = false;
    /**
     * Starts true so the scroll listener asks for no page before the first loadChallenges clears
     * it.
     */
    private boolean endLoading = true;
    /**
     * 1 shows the footer spinner instead of the pull indicator while loading. Only the scroll
     * listener sets it, and stopLoading clears it when the load ends.
     */
    private int isAppending = 0;
    private int numberOfColumns = 3;

    public ChallengesFragment() {
        super(R.layout.fragment_discover);
    }

    /**
     * Screen width in pixels split evenly over the columns with integer division, e.g. 1080 / 3 =
     * 360; the adapter uses it as the side of each square cell.
     */
    private int getColumnWidth(){
        Display display = ((WindowManager) requireActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        return outSize.x / numberOfColumns;
    }

    private void setLoadingVisible(boolean isVisible) {
        loadingLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Integer division decides the last page: with rows 95 and rowsPerPage 30, 95 / 30 = 3, so at
     * pageNum 2 the scroll listener still fetches page 3, and at pageNum 3 this turns false. A
     * rowsPerPage of 0 throws ArithmeticException.
     */
    private boolean hasMorePages() {
        return pageNum < rows/rowsPerPage;
    }

    /**
     * Clearing rows keeps the scroll listener from paging until the refreshed response sets it
     * again.
     */
    private void resetPaging(){
        pageNum = 0;
        rows = 0;
    }

    /**
     * Ends the success, failure and parse-error paths alike: frees the scroll listener, drops the
     * footer mode and hides both indicators.
     */
    private void stopLoading(){
        isLoading = false;
        isAppending = 0;
        refreshLayout.setRefreshing(false);
        setLoadingVisible(false);
    }

    /**
     * Scales the banner height with the screen width in dp: height = 207 / (411.42856 / dpWidth) =
     * 207 × dpWidth / 411.42856. At 411.42856 dp wide the banner is 207 dp tall, and at 360 dp
     * about 181 dp, before DensityUtils.dpToPx turns the value into pixels.
     */
    private void setBannerHeight() {
        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density  = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bannerView.getLayoutParams();
        int proportion = 207;
        layoutParams.height = DensityUtils.dpToPx(proportion/(411.42856F/dpWidth), requireActivity());
        bannerView.setLayoutParams(layoutParams);
    }

    private void notifyAdapter(){
        adapter.notifyDataSetChanged();
    }

    public void cancelBannerRequest() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.bannerChallengesTag);
    }

    /**
     * Also hides the pull indicator; since it touches refreshLayout, it needs onViewCreated to
     * have run.
     */
    public void cancelChallengesRequest() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.newChallengesTag);
        refreshLayout.setRefreshing(false);
    }

    /**
     * Reads the chips from the fragment's view, so it must run after the view exists, as it does
     * at the end of onViewCreated.
     */
    public void setupCategoryChips(){
        ChipGroup chipGroup = getView().findViewById(R.id.chip_group);
        chipGroup.setSingleSelection(false);
        for(int i = 0; i < chipGroup.getChildCount(); i++){
           final Chip chip = (Chip) chipGroup.getChildAt(i);
           chip.setOnCheckedChangeListener(
                   new CompoundButton.OnCheckedChangeListener() {
                       @Override
                       public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                           // The uncheck below comes back here; only a check opens the screen.
                           if (!isChecked) return;
                           int chipId = buttonView.getId();
                           // Unchecked once the ChipGroup has taken the check, so no chip stays
                           // selected (an uncheck from inside this callback makes the group check
                           // the chip again, without end). Each tap acts as a button that opens
                           // the category screen.
                           buttonView.post(() -> buttonView.setChecked(false));
                           Intent intent = new Intent(getActivity(), ChallengeCategoriesActivity.class);
                           // The chip's resource id maps to a category code, which is sent as a
                           // string extra.
                           String categoryId = String.valueOf(Activity_CreatePublicChallenge.ChallengeCategory.getCategoryCodeForResId(chipId));
                           intent.putExtra("categoryId", categoryId);
                           // The chip's label is sent as a CharSequence extra.
                           intent.putExtra("categoryTitle", chip.getText());
                           requireActivity().startActivity(intent);
                           requireActivity().overridePendingTransition(0, 0);
                       }
                   }
           );
        }
    }

    /**
     * Starts a shimmer over the header, then asks for banner challenges. The shimmer stops only
     * once Glide reports the image loaded or failed, so a failed request or a JSON error leaves it
     * running.
     */
    public void loadBanner() {
        final ShimmerFrameLayout shimmer = headerView.findViewById(R.id.banner_shimmer);
        // Configure the shimmering effect
        shimmer.setShimmer(new com.facebook.shimmer.Shimmer.ColorHighlightBuilder().setBaseColor(getResources().getColor(R.color.fb_shimmer)).setHighlightColor(Color.WHITE).build());
        shimmer.startShimmer();
        ChallengeApi.BannerListener bannerListener = new ChallengeApi.BannerListener() {
            @Override
            public void onFailure(String error) {

            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // Only the first entry of data is shown; an empty array throws JSONException,
                    // which is ignored below. The image is requested at 1920 × 960 pixels.
                    final Banner banner = new Gson().fromJson(jsonArray.getJSONObject(0).toString(), Banner.class);
                    (com.bumptech.glide.Glide.with(requireActivity())
                            .load(banner.fileUrl)
                            .placeholder(new ColorDrawable(getResources().getColor(R.color.fb_shimmer))))
                            .apply(new RequestOptions().override(1920, 960))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException exception, Object o, com.bumptech.glide.request.target.Target<Drawable> iTarget, boolean isFirstResource) {
                                    shimmer.stopShimmer();
                                    // Returning false lets Glide go on with its own handling of
                                    // the failure.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable drawable, Object o, com.bumptech.glide.request.target.Target<Drawable> iTarget, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                    shimmer.stopShimmer();
                                    bannerView.setBackgroundColor(getResources().getColor(R.color.STDefault));
                                    // The header becomes clickable only once the banner image is
                                    // ready, and it then opens that banner's challenge.
                                    headerView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getActivity(), PublicationsActivity.class);
                                            intent.putExtra("challenge_cid", String.valueOf(banner.challenge.id));
                                            intent.putExtra("challenge_hashtag", banner.challenge.hashTag);
                                            requireActivity().startActivity(intent);
                                            requireActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
                                        }
                                    });
                                    // Returning false lets Glide still put the drawable into
                                    // bannerView.
                                    return false;
                                }
                            })
                            .into(bannerView);
                } catch (JSONException e){
                    //ignore
                }
            }
        };

        ChallengeApi challengeApi = new ChallengeApi(getActivity());
        challengeApi.getBannerChallenges(bannerListener);
    }

    /**
     * Starts one load of page pageNum. isRefresh true restarts from page 0 and replaces the rows
     * once the answer arrives; false appends. isRefresh is unboxed, so null throws.
     */
    public void loadChallenges(final Boolean isRefresh) {
        isLoading = true;
        endLoading = false;

        if (isAppending == 1) {
            refreshLayout.setRefreshing(false);
            setLoadingVisible(true);
        } else {
            refreshLayout.setRefreshing(true);
            setLoadingVisible(false);
        }

        // Paging is reset before the request, so page 0 is asked for and hasMorePages stays false
        // until the answer arrives.
        if(isRefresh){
            resetPaging();
            gridView.smoothScrollToPosition(0);
        }

        ChallengeApi.ChallengeListener challengeListener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onFailure(String error) {
                // An appended page that failed is asked again by the next scroll.
                if (isAppending == 1) {
                    // E.g. the scroll listener moved pageNum from 2 to 3; a failure puts it back
                    // to 2, so the next scroll asks for page 3 again.
                    pageNum = pageNum - 1;
                }
                stopLoading();
                Toast.makeText(getActivity(), R.string.there_was_an_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String jsonResponse) {
                try {
                    jObj = new JSONObject(jsonResponse);
                    if (isRefresh){
                        // Old rows are cleared only when an answer arrives, so they stay shown
                        // while a refresh runs and after one fails.
                        challengeData.clear();
                    }
                    // A missing or null error field shows a toast, and an error of 0 adds the
                    // rows. Any other value adds nothing, but the adapter is still notified and
                    // loading still stops.
                    if (!jObj.isNull("error")) {
                        if (jObj.getString("error").equals("0")) {
                            rows = Integer.parseInt(jObj.getString("totalRow"));
                            // The server's page size replaces the default and feeds hasMorePages.
                            rowsPerPage = Integer.parseInt(jObj.getString("rowPerPage"));
                            jArrChallenges = jObj.getJSONArray("challenges");
                            for (int i = 0; i < jArrChallenges.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                jObj = jArrChallenges.getJSONObject(i);
                                // Getting challenges data
                                String idNumber = jObj.getString(challengeIdKey);
                                String chlTag = jObj.getString(hashtagKey);
                                String chlPic = jObj.getString(pictureKey);
                                String chlId = jObj.getString(challengeIdCapsKey);
                                // Empty when publicationId is absent or null, so the map always
                                // holds all five keys.
                                String publicationId = "";
                                if (!jObj.isNull(publicationIdKey)) {
                                    publicationId = jObj.getString(publicationIdKey);
                                }
                                map.put(challengeIdKey, idNumber);
                                map.put(hashtagKey, chlTag);
                                map.put(pictureKey, chlPic);
                                map.put(publicationIdKey, publicationId);
                                map.put(challengeIdCapsKey, chlId);
                                challengeData.add(map);
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.there_was_an_error, Toast.LENGTH_LONG).show();
                    }

                    notifyAdapter();
                    stopLoading();

                } catch (JSONException ignored) {
                    // A JSON error part-way through keeps the rows added so far in challengeData,
                    // but the adapter is not notified of them here.
                    stopLoading();
                }
            }
        };
        ChallengeApi challengeApi = new ChallengeApi(getActivity());
        // The page index goes as a string; pageNum was already raised by the scroll listener or
        // reset by a refresh.
        challengeApi.getNewChallenges(challengeListener, String.valueOf(pageNum));
    }

    @Override
    public void onRefresh() {
        loadChallenges(true);
    }

    /**
     * Reload asked by MainActivity when the discover tab is reselected.
     */
    public void refresh(boolean isRefresh) {
        // With false, the current pageNum is requested again and its rows are appended without
        // clearing.
        loadChallenges(isRefresh);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_challenges, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelChallengesRequest();
        cancelBannerRequest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_best_challenge) {
            // The cast requires the host activity to be MainActivity.
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.showBestChallenge();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Nothing loads the grid again on resume, so its requests are cancelled only in onDestroy: an
     * answer that comes while paused is still shown.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        setHasOptionsMenu(true);

        gridView = rootView.findViewById(R.id.gridView);
        // Inflated without a parent because the grid adds them as header and footer views.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.challenges_grid_header, null, false);
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.rv_loading, null, false);
        gridView.addHeaderView(headerView);
        gridView.addFooterView(footerView);
        // The footer's spinner and layout are what setLoadingVisible toggles for appended pages.
        progressBar = footerView.findViewById(R.id.progressBar);
        loadingLayout = footerView.findViewById(R.id.loadingLayout);
        bannerView = headerView.findViewById(R.id.new_chl_banner);

        // Needs bannerView from the header inflated just above.
        setBannerHeight();

        // The adapter gets challengeData itself, so rows loaded later reach the grid through
        // notifyAdapter.
        adapter = new ChallengesAdapter(getActivity(), challengeData, getColumnWidth());
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires repeatedly while the end is visible. isLoading keeps it to one
                // request in flight.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    // All three must hold: no load running, more pages by row count, and a first
                    // load already started.
                    if (!isLoading && hasMorePages() && !endLoading) {
                        isAppending = 1;
                        // Raised before the request so loadChallenges asks for the next page;
                        // onFailure lowers it again.
                        pageNum = pageNum + 1;
                        loadChallenges(false);
                    }
                }
            }
        });
        refreshLayout = rootView.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_purple,
                android.R.color.holo_red_light
        );
        // Posted to run after the current UI pass so the indicator set here shows. isAppending is
        // still 0, so loadChallenges keeps the pull indicator rather than the footer.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadChallenges(true);
                loadBanner();
            }
        });

        setupCategoryChips();
    }
}
