/*
 * Shows one promo's detail screen and moves it through buy, download, update, apply and uninstall.
 * onViewCreated fetches the promo whose id createArguments stored. Once onSuccess(List) keeps the
 * promo, setupViews builds the screen. updateButtons then picks a button state from the promo's
 * validity, the downloading flag and the install value kept in preferences under the promo id. The
 * positive button runs tryInstall, which checks permissions and then buys, downloads or applies.
 * Purchase results, download progress, connection answers and removal come back through the
 * listener methods, which update the shared fields and redraw the buttons, and onDestroyView
 * removes the listeners registered along the way.
 */
package se.prirevo.app.list.detail;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import se.prirevo.app.BaseFragment;
import se.prirevo.app.MainActivity;
import se.prirevo.app.R;
import se.prirevo.app.ad.AdManager;
import se.prirevo.app.analytics.PrireVoEvents;
import se.prirevo.app.credits.CreditsManager;
import se.prirevo.app.credits.QuickCredits;
import se.prirevo.app.dialog.BaseDialog;
import se.prirevo.app.dialog.DefaultOptionDialog;
import se.prirevo.app.dialog.DialogQueue;
import se.prirevo.app.dialog.NotEnoughCreditsDialog;
import se.prirevo.app.dialog.SelectEmailDialog;
import se.prirevo.app.download.DownloadStatusListener;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.app.util.CreditsListener;
import se.prirevo.app.util.DownloadManager;
import se.prirevo.app.util.ImageLoader;
import se.prirevo.app.util.Logger;
import se.prirevo.app.util.PromoAdManager;
import se.prirevo.app.util.ValueCallback;
import se.prirevo.app.model.PrireVoPromo;
import se.prirevo.app.network.ServerCallback;
import se.prirevo.app.network.ServerHelper;
import se.prirevo.app.network.RequestManager;
import se.prirevo.app.network.StringCallback;
import se.prirevo.app.network.StringListCallback;
import se.prirevo.app.service.PrireVoWallpaperService;
import se.prirevo.app.settings.EmailConnectListener;
import se.prirevo.app.view.DotsViewPager;
import se.prirevo.app.view.ImagePagerAdapter;
import se.prirevo.app.view.SimilarView;
import se.prirevo.engine.prirevo.connection.Connection;
import se.prirevo.engine.prirevo.connection.ConnectionCallback;
import se.prirevo.engine.prirevo.connection.email.EmailConnectionManager;
import se.prirevo.engine.prirevo.connection.email.EmailProviderType;
import se.prirevo.engine.utils.PreferenceUtils;
import se.prirevo.engine.utils.PrireVoHelper;

public class PrireVoDetailFragment extends BaseFragment implements ServerCallback,
		DownloadStatusListener,
		StringCallback,
		StringListCallback,
		ConnectionCallback,
		EmailConnectListener {

	/**
	 * Bundle key written by createArguments and read in onViewCreated; a missing or empty value
	 * closes the screen.
	 */
	private final static String EXTRA_PRIREVO_ID = "extraPrireVoId";

	/**
	 * Request code shared by requestPermissionsIfNeeded and onRequestPermissionsResult; results
	 * with other codes are ignored there.
	 */
	private static final int REQUEST_CODE_PERMISSIONS = 101;
	/**
	 * Identifies the live wallpaper chooser result in onActivityResult.
	 */
	private static final int REQUEST_CODE_WALLPAPER_SERVICE = 2001;

	/**
	 * Looked up inside updateButtons, so it stays null until the first redraw; onProgress checks
	 * for that, and the show*State methods rely on it already being set.
	 */
	private ProgressBar downloadProgressBar;
	/**
	 * Null until onSuccess(List) stores the fetched promo; the button listeners are only attached
	 * once it is set, and their handlers read it without a null check.
	 */
	private PrireVoPromo promo;
	/**
	 * Balance listener from the latest setupToolbar, kept so a later setup and onDestroyView can
	 * remove it.
	 */
	private CreditsListener toolbarCreditsListener;
	/**
	 * Set when the wallpaper chooser returns OK before the promo has loaded; onSuccess(List)
	 * applies that promo and clears the flag.
	 */
	private boolean pendingWallpaperApply;
	private Toolbar toolbar;
	/**
	 * True while a download for this promo runs. startDownload and onProgress set it,
	 * cancelDownload, onComplete and onDownloadFailed clear it, and it is re-read from
	 * DownloadManager when a promo loads.
	 */
	private boolean downloading = false;
	/**
	 * Follows onResume/onPause so that onComplete only opens the wallpaper flow while the screen
	 * is in the foreground.
	 */
	private boolean resumed = false;
	/**
	 * Connections the user answered during this fragment instance; requestConnectionsIfNeeded
	 * skips them so the same prompt is not queued again. The set is not saved across recreation.
	 */
	private final Set<Connection> grantedConnections = EnumSet.noneOf(Connection.class);

	/**
	 * Both install-scene buttons share this listener, reattached on every updateButtons; clicks
	 * from other ids do nothing.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			switch (view.getId()) {
				case R.id.smart_face_detail_negative_button:
					onSecondaryClicked();
					break;
				case R.id.smart_face_detail_positive_button:
					tryInstall();
					break;
			}
		}
	};

	/**
	 * Opens the credits screen; attached to the not-enough-credits dialog and reattached in
	 * onViewStateRestored.
	 */
	private View.OnClickListener creditsClickListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			getMainActivity().showFragment("creditsFragment", null, null, false);
		}
	};

	/**
	 * Permissions come first: if a dangerous one is missing it is requested, and
	 * onRequestPermissionsResult calls this again once all are granted. Then, using the stored
	 * install value and the promo version: an invalid promo is bought; a stored 0 downloads;
	 * stored 3 with version 3 applies; stored 2 with version 3 downloads the update.
	 */
	private void tryInstall() {
		if (!requestPermissionsIfNeeded(promo.getPermissions(), REQUEST_CODE_PERMISSIONS)) {
			return;
		}
		String promoId = promo.getId();
		boolean isInstalled = PreferenceUtils.getInt(getContext(), promoId, 0) > 0;

		if (!promo.isValid()) {
			PrireVoEvents.logBuyPrireVoRequest(getContext(), promo);
			buyPrireVo();
		} else if (!isInstalled) {
			PrireVoEvents.logRedownloadPrireVo(getContext(), promo);
			startDownload();
		} else if (isWallpaperApplied()) {
			PrireVoEvents.logApplyPrireVo(getContext(), promo);
			applyWallpaper();
		} else {
			startDownload(); // Update smart face.
			PrireVoEvents.logUpdatePrireVo(getContext(), promo);
		}
	}

	/**
	 * Clears the image cache, then either applies directly or opens the system chooser, whose
	 * answer arrives in onActivityResult.
	 */
	private void applyWallpaper() {
		Context context = getContext();
		if (context == null) {
			return;
		}
		ImageLoader.clearCache(context);
		WallpaperManager manager = WallpaperManager.getInstance(context);
		final WallpaperInfo wallpaperInfo = manager.getWallpaperInfo();

		// Only show chooser if wallpaper is not active.
		if (wallpaperInfo != null
				&& context.getPackageName().equals(wallpaperInfo.getPackageName())) {
			// The current live wallpaper already belongs to this app, so only the selected promo
			// needs switching.
			applyPrireVo(promo);
		} else {
			// Otherwise the live wallpaper chooser opens with the promo id, and applying waits for
			// RESULT_OK.
			Intent intent = PrireVoHelper
					.createLiveWallpaperIntent(context, promo.getId(), PrireVoWallpaperService.class);
			startActivityForResult(intent, REQUEST_CODE_WALLPAPER_SERVICE);
		}
	}

	/**
	 * The listener is registered before the uninstall call so that a callback it triggers can
	 * reach this fragment; onDestroyView removes it.
	 */
	private void uninstallPrireVo() {
		PromoAdManager.getInstance().addListener(this);
		PromoAdManager.getInstance().uninstall(getContext(), promo);
	}

	/**
	 * Asks for quick-credit offers covering the shortfall, e.g. a price of 50 with a balance of 30
	 * asks for 20. It then queues the not-enough-credits dialog, whose confirm retries buyPrireVo.
	 */
	private void showCreditsDialog() {
		int missingCredits = promo.getPrice() - CoinBalance.getBalance();
		QuickCredits.getInstance()
				.fetchCredits(new ValueCallback<QuickCredits>() {
					@Override
					public void accept(QuickCredits quick) {
						// The fetch answers asynchronously, so the fragment may be detached by
						// now; in that case no dialog is shown.
						if (isAdded()) {

							NotEnoughCreditsDialog dialog =
									NotEnoughCreditsDialog.newInstance(getMainActivity(), quick);

							dialog.setOption1ClickListener(creditsClickListener);
							dialog.setCallback(new CreditsDialogListener() {
								@Override
								public void onConfirm() {
									buyPrireVo();
								}

								@Override
								public void onCancel() {
								}
							});

							DialogQueue.getInstance().enqueue(dialog, getMainActivity());
						}
						// Called whether or not a dialog was shown.
						QuickCredits.getInstance().cancelPendingRequests();
					}
				}, missingCredits);
	}

	/**
	 * Redraws the install scene in priority order: an invalid promo shows buy, a running download
	 * shows progress and cancel, an installed version that differs from the current one shows
	 * update, and anything else shows apply. It also assigns downloadProgressBar before the state
	 * methods use it.
	 */
	private void updateButtons() {
		View view = getView();
		if (view == null) {
			return;
		}
		String promoId = promo.getId();
		boolean isInstalled = PreferenceUtils.getInt(getContext(), promoId, 0) > 0;
		// E.g. an engine maximum of 5 with a promo minimum of 6 gives false: the update-required
		// label shows, and the buy and apply buttons are disabled.
		boolean isEngineCompatible = PrireVoHelper.getMaxVersion() >= promo.getMinEngineVersion();

		downloadProgressBar = view.findViewById(R.id.smart_face_detail_download_progress_bar);
		View installScene = view.findViewById(R.id.smart_face_detail_install_scene);
		Button positiveButton = installScene.findViewById(R.id.smart_face_detail_positive_button);
		Button negativeButton = installScene.findViewById(R.id.smart_face_detail_negative_button);

		positiveButton.setOnClickListener(buttonClickListener);
		negativeButton.setOnClickListener(buttonClickListener);

		installScene.findViewById(R.id.prirevo_requires_app_update_label)
									.setVisibility(isEngineCompatible ? View.GONE : View.VISIBLE);

		if (!promo.isValid()) {
			showBuyState(positiveButton, negativeButton, isEngineCompatible);
		} else if (downloading) {
			showDownloadingState(positiveButton, negativeButton, isInstalled);
		} else if (isInstalled && !isWallpaperApplied()) {
			showUpdateState(positiveButton, negativeButton);
		} else {
			showApplyState(positiveButton, negativeButton, isInstalled, isEngineCompatible);
		}
	}

	/**
	 * True when the stored install value equals the promo's current version; tryInstall and
	 * updateButtons treat an installed mismatch as an update.
	 */
	private boolean isWallpaperApplied() {
		return PreferenceUtils.getInt(getContext(), promo.getId(), 0) == promo.getVersion();
	}

	/**
	 * Handles only the wallpaper chooser result.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WALLPAPER_SERVICE) {
			if (resultCode == Activity.RESULT_OK) {
				// Sometimes this callback can be called before promo is loaded from server
				if (promo != null) {
					applyPrireVo(promo);
				} else {
					pendingWallpaperApply = true;
				}
			} else {
				// When the chooser is not confirmed, the preview preference is set to the stored
				// selection, which defaults to null.
				Context context = getContext();
				if (context == null) {
					return;
				}
				PreferenceUtils.putString(context,
						"selectedPreview",
						PreferenceUtils
								.getString(context, "selectedPrireVo", null));
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(
			LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		observeCredits(true);
		return inflater.inflate(R.layout.smart_face_detail_fragment, container, false);
	}

	@Override public void onDestroyView() {
		// These unregister the listeners added in setupToolbar, onSuccess(List) and
		// uninstallPrireVo. The download callback exists only once a promo has loaded.
		if (toolbarCreditsListener != null) {
			CoinBalance.removeListener(toolbarCreditsListener);
		}
		if (promo != null) {
			DownloadManager.getInstance().removeCallback(promo.getId(), this);
		}
		PromoAdManager.getInstance().removeListener(this);
		super.onDestroyView();
	}

	@Override public void onPause() {
		resumed = false;
		super.onPause();
	}

	/**
	 * Any denied permission shows a snackbar and stops. When none is denied, tryInstall runs again
	 * and re-checks, so an empty result array also leads back there.
	 */
	@Override public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_CODE_PERMISSIONS) {
			return;
		}
		View view = getView();
		if (view == null) {
			return;
		}
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				Snackbar.make(view, R.string.permission_not_granted_snackbar_text, Snackbar.LENGTH_LONG).show();
				return;
			}
		}
		tryInstall();
	}

	@Override public void onResume() {
		super.onResume();
		resumed = true;
	}

	/**
	 * With an id, the promo fetch starts and the loaded promo is handled in onSuccess(List).
	 * Without one, the screen leaves through the activity's back handling.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		boolean finishFlag = true;
		if (getArguments() != null) {
			String prireVoId = getArguments().getString(EXTRA_PRIREVO_ID);
			if (!TextUtils.isEmpty(prireVoId)) {
				// Fetch smart face details.
				RequestManager.getInstance().fetchPromo(getContext(), prireVoId, this, true);
				finishFlag = false;
			}
		}

		ComponentActivity activity = getActivity();

		if (finishFlag && activity != null) {
			activity.onBackPressed();
		}
	}

	/**
	 * A NotEnoughCreditsDialog that the fragment manager restores after recreation comes back as a
	 * new instance without the click listener set in showCreditsDialog, so the listener is
	 * attached again here.
	 */
	@Override public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		NotEnoughCreditsDialog dialog = (NotEnoughCreditsDialog) getFragmentManager()
				.findFragmentByTag(NotEnoughCreditsDialog.class.getSimpleName());

		if (dialog != null) {
			dialog.setOption1ClickListener(creditsClickListener);
		}
	}

	/**
	 * Fills the view from promo and runs again on each refetch, which is why setupToolbar swaps
	 * its balance listener.
	 */
	private void setupViews(View view) {
		Context context = getContext();
		if (context == null) {
			return;
		}

		setupToolbar(context, view);

		bindPromo(view, promo);

		setupVideoPlayer(view);

		SimilarView similarView = view.findViewById(R.id.similar_view);
		similarView.showSimilar(this, promo);

		updateButtons();

		ImageLoader.loadImage(this, promo.getIconUrl(),
				view.findViewById(R.id.smart_face_detail_icon_image_view), null);

		// A null previews array leaves the pager without an adapter; an empty one falls back to
		// the single wide promo image.
		if (promo.getPreviews() != null) {
			DotsViewPager headerDotsViewPager =
					view.findViewById(R.id.smart_face_detail_header_dots_view_pager);
			ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(context, this, promo
					.getPreviews().length > 0 ? promo.getPreviews()
					: new String[] { promo.getPromoWideUrl() });
			headerDotsViewPager.getViewPager().setAdapter(pagerAdapter);
		}

		CardView bannerContainer = view.findViewById(R.id.smart_face_detail_banner_container);
		AdManager.getInstance(getActivity()).loadBanner(bannerContainer);
	}

	/**
	 * Builds the arguments onViewCreated expects; an empty id makes the screen close right away.
	 */
	public static Bundle createArguments(String prireVoId) {
		Bundle args = new Bundle();
		args.putString(EXTRA_PRIREVO_ID, prireVoId);
		return args;
	}

	/**
	 * When the balance is enough, the server answers through onSuccess() or onFailure().
	 */
	private void buyPrireVo() {
		Logger.log("BuyPrireVo() - price:" + promo.getPrice());
		// The local balance is checked first to avoid a request that would fail. The server can
		// still answer NOT_ENOUGH_CREDITS through onFailure.
		if (CoinBalance.getBalance() < promo.getPrice()) {
			showCreditsDialog();
		} else {
			ServerHelper.activatePrireVo(getContext(), promo.getId(), this);
		}
	}

	/**
	 * Stops the transfer and returns the buttons to the non-downloading state at once, without
	 * waiting for a DownloadManager callback.
	 */
	private void cancelDownload() {
		Logger.log("Cancels PrireVo download");
		DownloadManager.getInstance().cancel(promo.getId());
		downloading = false;
		updateButtons();
	}

	/**
	 * Each guard returns without feedback. After the connection guard, the connection callbacks
	 * call this again. The flag and redraw come before the download starts, so the cancel button
	 * is already available.
	 */
	private void startDownload() {
		Context context = getContext();
		if (context == null) {
			return;
		}
		if (!CoinBalance.isAvailable()) {
			return;
		}
		// Request needed connections before starting download.
		if (!requestConnectionsIfNeeded(promo.getConnections())) {
			return;
		}
		downloading = true;
		updateButtons();
		// This fragment receives progress, completion and failure as the DownloadStatusListener.
		DownloadManager.getInstance()
				.download(context, promo.getName(), promo.getId(), promo.getTags(),
						this);
	}

	/**
	 * Negative button: cancels a running download, otherwise uninstalls an installed promo. With
	 * neither it does nothing, which matches the states where updateButtons hides this button.
	 */
	private void onSecondaryClicked() {
		String promoId = promo.getId();
		boolean isInstalled = PreferenceUtils.getInt(getContext(), promoId, 0) > 0;

		if (downloading) {
			cancelDownload();
		} else if (isInstalled) {
			PrireVoEvents.logRemovePrireVo(getContext(), promo);
			uninstallPrireVo();
		}
	}

	/**
	 * Purchase accepted: the price is deducted locally (e.g. a balance of 80 and a price of 30
	 * leave 50), the purchase is recorded and the first download starts.
	 */
	@Override public void onSuccess() {
		PrireVoEvents.logSpendCurrency(getContext(), promo);
		CoinBalance.adjustBalance(-promo.getPrice(), true);
		CoinBalance.recordPurchase(promo.getId());
		startDownload();
		PrireVoEvents.logFirstDownloadPrireVo(getActivity(), promo);
		View view = getView();
		if (view != null) {
			updateButtons();
		}
	}

	/**
	 * Purchase refused: missing credits opens the credits dialog, and a connection error and any
	 * other error show different snackbars, the latter also logged. Nothing is shown once the
	 * activity is gone.
	 */
	@Override
	public void onFailure(ServerHelper.RequestErrorResult type) {
		MainActivity activity = getMainActivity();
		if (activity == null) {
			return;
		}
		PrireVoEvents.logBuyPrireVoFailed(getContext(), String.valueOf(type));
		if (type == ServerHelper.RequestErrorResult.NOT_ENOUGH_CREDITS) {
			showCreditsDialog();
		} else if (type == ServerHelper.RequestErrorResult.SERVER_CONNECTION) {
			activity.showSnackbar(R.string.error_server_unavailable);
		} else {
			activity.showSnackbar(R.string.error_request_failed);
			Logger.logError(type.toString());
		}
	}

	/**
	 * Only promos with a video get a player, which follows the fragment lifecycle as an observer.
	 * When the player is ready, the header pager is hidden and the player shown with an animated
	 * transition, then the video loads from the start.
	 */
	private void setupVideoPlayer(View view) {
		if (promo.getVideoFileName() == null) {
			return;
		}

		final YouTubePlayerView youTubePlayerView = view.findViewById(R.id.youtube_player);
		getLifecycle().addObserver(youTubePlayerView);
		youTubePlayerView.inflateCustomPlayerUI(R.layout.custom_youtube_ui);

		youTubePlayerView.initialize(new YouTubePlayerInitListener() {
			@Override public void onInitSuccess(@NonNull final YouTubePlayer initializedYouTubePlayer) {
				initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {
					@Override
					public void onReady() {
						final View rootView = getView();
						// The player callback can arrive after the view is gone, and is dropped
						// then.
						if (!isAdded() || rootView == null) {
							return;
						}
						rootView.setVisibility(View.VISIBLE);

						TransitionManager.beginDelayedTransition(
								rootView.findViewById(R.id.collapsing_toolbar),
								new AutoTransition());
						rootView.findViewById(R.id.smart_face_detail_header_dots_view_pager)
								.setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.youtube_player)
								.setVisibility(View.VISIBLE);

						String videoId = promo.getVideoFileName();
						initializedYouTubePlayer.loadVideo(videoId, 0);
					}
				});
			}
		}, true);
	}

	/**
	 * The positive button is disabled while downloading, leaving the negative button, now cancel,
	 * as the only action; the bar restarts at 0 until onProgress moves it.
	 */
	private void showDownloadingState(Button positiveButton, Button negativeButton, boolean isInstalled) {
		positiveButton.setEnabled(false);
		positiveButton.setText(getString(isInstalled
				? R.string.updating_smart_face_text : R.string.download_smart_face_text));
		positiveButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		negativeButton.setText(getString(R.string.cancel_download_smart_face_text));
		negativeButton.setVisibility(View.VISIBLE);
		negativeButton.setEnabled(true);

		downloadProgressBar.setProgress(0);
		downloadProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * The message depends on the error, and a null result shows none. The flag reset and redraw
	 * are skipped when the activity is gone or the fragment detached, leaving the state as it was.
	 */
	@Override
	public void onDownloadFailed(ServerHelper.RequestErrorResult result) {
		MainActivity activity = getMainActivity();
		if (activity == null || !isAdded()) {
			return;
		}
		if (result != null) {
			switch (result) {
				case PRIREVO_OUTDATED:
					DialogQueue dialogQueue = DialogQueue.getInstance();
					// An outdated promo gets a dialog whose confirm refetches it, so
					// onSuccess(List) rebuilds the screen with the new data.
					BaseDialog dialog = DefaultOptionDialog.newInstance(R.drawable.popup_update,
							getString(R.string.prirevo_outdated_title),
							getString(R.string.prirevo_outdated_body),
							getString(R.string.base_dialog_ok_button));
					dialog.setConfirmListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Fetch promo from server.
							RequestManager.getInstance().fetchPromo(getContext(),
									promo.getId(), PrireVoDetailFragment.this, false);
						}
					});
					dialogQueue.enqueue(dialog, activity);
					break;
				case SERVER_CONNECTION:
					activity.showSnackbar(R.string.error_server_unavailable);
					break;
				default:
					activity.showSnackbar(R.string.error_request_failed);
					break;
			}
		}
		downloading = false;
		updateButtons();
	}

	/**
	 * Takes the promo as a parameter because onSuccess(List) calls it before the field is
	 * assigned. It selects the promo, records the apply time, tags crash reports with the name and
	 * starts the home screen.
	 */
	private void applyPrireVo(PrireVoPromo promo) {
		Context context = getContext();
		if (context == null) {
			return;
		}
		PrireVoHelper
				.selectPrireVo(context, promo.getId(), promo.getName(),
						true);

		CoinBalance.saveAppliedTime(context, System.currentTimeMillis());
		Crashlytics.setString("currentPrireVo", promo.getName());

		// Return to the home screen.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}

	/**
	 * Only the first id is used. A pending chooser result is applied before the field changes. A
	 * view event is logged only when the id differs from the current promo's. The download
	 * callback is registered before checking whether a download is already running.
	 */
	@Override
	public void onSuccess(List<String> promoIds) {
		if (!isAdded() || promoIds.isEmpty()) {
			return;
		}
		PrireVoPromo promo =
				RequestManager.getInstance().getPromo(promoIds.get(0));
		if (promo == null) {
			return;
		}
		if (pendingWallpaperApply) {
			applyPrireVo(promo);
			pendingWallpaperApply = false;
		}
		if (this.promo == null || !this.promo.getId().equals(promo.getId())) {
			PrireVoEvents.logViewPrireVo(getContext(), promo);
		}

		this.promo = promo;
		DownloadManager.getInstance().addCallback(promo.getId(), this);
		setupViews(getView());
		// Set after setupViews, whose redraw used the previous value. When progress is known,
		// onProgress switches to the downloading state if the bar is hidden; otherwise the switch
		// waits for the first progress callback.
		downloading = DownloadManager.getInstance().isDownloading(promo.getId());

		Integer progress = DownloadManager.getInstance().getProgress(promo.getId());
		if (downloading && progress != null) {
			onProgress(progress);
		}
	}

	/**
	 * Download finished: the buttons return to the install-based state and, only while resumed,
	 * the promo is applied or the chooser opened.
	 */
	@Override public void onComplete() {
		if (!isAdded()) {
			return;
		}
		downloading = false;
		updateButtons();
		if (resumed) {
			applyWallpaper();
		}
	}

	/**
	 * Progress can arrive for a download this screen did not start, such as one already running
	 * when the promo loaded; a hidden bar switches the buttons to the downloading state first. The
	 * animated setter needs API 24 (N).
	 */
	@Override public void onProgress(int progress) {
		if (!isAdded() || downloadProgressBar == null) {
			return;
		}
		if (downloadProgressBar.getVisibility() != View.VISIBLE) {
			downloading = true;
			updateButtons();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			downloadProgressBar.setProgress(progress, true);
		} else {
			downloadProgressBar.setProgress(progress);
		}
	}

	/**
	 * Logs the removed id and redraws from the stored install value.
	 */
	@Override public void onSuccess(String prireVoId) {
		if (!isAdded()) {
			return;
		}
		Logger.log("onPrireVoRemoved: " + prireVoId);
		updateButtons();
	}

	/**
	 * Email connected: it is recorded and the download retried, and startDownload walks the
	 * required connections again.
	 */
	@Override public void onConnected(Connection connection) {
		grantedConnections.add(connection);
		startDownload();
	}

	/**
	 * A denial leaves the set unchanged, so if email is still not connected the retry queues the
	 * email dialog again.
	 */
	@Override
	public void onConnectResult(Connection connection, boolean granted) {
		if (granted) {
			grantedConnections.add(connection);
		}
		startDownload();
	}

	/**
	 * Passes the dialog's choice to the email manager, with this fragment receiving the connect
	 * result.
	 */
	@Override public void onEmailProviderSelected(
			EmailProviderType type, String credentials) {
		EmailConnectionManager.getInstance(getContext())
				.select(getContext(), credentials, type, this);
	}

	/**
	 * Both descriptions are rendered as HTML; the name is plain text.
	 */
	private void bindPromo(View view, PrireVoPromo promo) {
		((TextView) view.findViewById(R.id.smart_face_detail_name_text)).setText(promo.getName());
		((TextView) view.findViewById(R.id.smart_face_detail_short_description_text)).setText(Html.fromHtml(promo.getShortDescription()));
		((TextView) view.findViewById(R.id.smart_face_detail_long_description_text)).setText(Html.fromHtml(promo.getLongDescription()));
	}

	/**
	 * Sets toolbar colours, back navigation and the balance display. Only balance changes flagged
	 * as user actions update the number; other changes leave it until the next setup.
	 */
	private void setupToolbar(Context context, View view) {
		CollapsingToolbarLayout collapsingToolbar = view.findViewById(R.id.collapsing_toolbar);
		if (collapsingToolbar != null) {
			collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(context, android.R.color.transparent));
			collapsingToolbar.setContentScrimColor(ContextCompat.getColor(context, R.color.colorPrimary));
			collapsingToolbar.setStatusBarScrimColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
		}

		toolbar = view.findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Go back to previous fragment.
				if (getFragmentManager() != null) {
					getFragmentManager().popBackStackImmediate();
				}
			}
		});

		final TextView creditsText = toolbar.findViewById(R.id.toolbar_credits_text_view);
		creditsText.setText(String.valueOf(CoinBalance.getBalance()));
		toolbar.findViewById(R.id.toolbar_credits_container).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				getMainActivity().showFragment("creditsFragment", null, null, false);
			}
		});
		creditsText.setVisibility(View.VISIBLE);

		if (CreditsManager.getInstance().isRevisitingAvailable()) {
			toolbar.findViewById(R.id.toolbar_credits_notification_icon)
					.setVisibility(View.VISIBLE);
		}

		// A refetched promo sets the toolbar up again, so the listener of the last setup goes first.
		if (toolbarCreditsListener != null) {
			CoinBalance.removeListener(toolbarCreditsListener);
		}
		toolbarCreditsListener = new CreditsListener() {
			@Override
			public void onCreditsUpdated(int coins, boolean userAction) {
				if (userAction) {
					creditsText.setText(String.valueOf(CoinBalance.getBalance()));
				}
			}
		};
		CoinBalance.addListener(toolbarCreditsListener);
	}

	/**
	 * A price above zero appears in the label, e.g. 25 fills the buy format with 25; zero or less
	 * uses the free label. Buying is disabled on an incompatible engine, and there is no secondary
	 * action.
	 */
	private void showBuyState(Button positiveButton, Button negativeButton, boolean isEngineCompatible) {
		positiveButton.setText(promo.getPrice() > 0
				? getString(R.string.buy_smart_face_text, promo.getPrice())
				: getString(R.string.buy_free_prirevo_text));
		positiveButton.setEnabled(isEngineCompatible);
		negativeButton.setVisibility(View.GONE);
		downloadProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Update and uninstall are both offered; engine compatibility is not checked in this state.
	 */
	private void showUpdateState(Button positiveButton, Button negativeButton) {
		positiveButton.setText(getString(R.string.update_smart_face_text));
		positiveButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		positiveButton.setEnabled(true);
		negativeButton.setText(getString(R.string.uninstall_smart_face_text));
		negativeButton.setEnabled(true);
		negativeButton.setVisibility(View.VISIBLE);
		downloadProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Also reached for a valid promo that is neither installed nor downloading; then only the
	 * positive button shows, and tryInstall starts a download for it.
	 */
	private void showApplyState(
			Button positiveButton, Button negativeButton, boolean isInstalled, boolean isEngineCompatible) {
		positiveButton.setText(getString(R.string.apply_smart_face_text));
		positiveButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		positiveButton.setEnabled(isEngineCompatible);
		if (isInstalled) {
			negativeButton.setText(getString(R.string.uninstall_smart_face_text));
			negativeButton.setEnabled(true);
			negativeButton.setVisibility(View.VISIBLE);
		} else {
			negativeButton.setVisibility(View.GONE);
		}
		downloadProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns true once every required connection is live or already answered in this fragment. At
	 * the first missing one it queues a dialog and returns false, so startDownload stops until a
	 * connection callback calls it again. Only EMAIL is handled; any other type throws.
	 */
	private boolean requestConnectionsIfNeeded(Connection[] connections) {
		for (Connection connection : connections) {
			if (Connection.isConnected(getContext(), connection)) {
				continue;
			}
			if (grantedConnections.contains(connection)) {
				continue;
			}

			switch (connection) {
				case EMAIL:
					DialogQueue queue = DialogQueue.getInstance();
					SelectEmailDialog dialog = SelectEmailDialog
							.newInstance(getContext(), getString(R.string.settings_email_title),
									getString(R.string.settings_email_summary));
					// Cancelling is reported as granted, so the download goes ahead without email
					// and this instance does not ask again.
					dialog.setCancelClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onConnectResult(Connection.EMAIL, true);
						}
					});
					// The chosen provider comes back through onEmailProviderSelected.
					dialog.setListener(this);
					queue.enqueue(dialog, getMainActivity());
					return false;
				default:
					throw new RuntimeException("Unsupported Connection type: " + connection);
			}
		}
		return true;
	}

	/**
	 * Returns true when nothing needs asking. Denied permissions with the dangerous protection
	 * level are gathered and requested together, and false makes the caller wait for
	 * onRequestPermissionsResult. Denied non-dangerous or unknown permissions are only reported to
	 * Crashlytics and do not block. A missing context also returns false.
	 */
	private boolean requestPermissionsIfNeeded(String[] permissions, int requestCode) {
		Context context = getContext();
		if (context == null) {
			return false;
		}
		List<String> missingPermissions = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
				try {
					int protectionLevel =
							context.getPackageManager().getPermissionInfo(permission, 0).protectionLevel;
					// Masking keeps the check true when other flag bits are set alongside the
					// dangerous level.
					if ((protectionLevel & PermissionInfo.PROTECTION_DANGEROUS)
							== PermissionInfo.PROTECTION_DANGEROUS) {
						missingPermissions.add(permission);
					} else {
						Crashlytics
								.logException(new Exception("Can't get approval for non-dangerous permission: " + permission));
					}
				} catch (PackageManager.NameNotFoundException e) {
					Logger.log("Failed to fetch permission info for " + permission, e);
					Crashlytics
							.logException(new Exception("Unable to find info for permission: " + permission));
				}
			}
		}
		if (!missingPermissions.isEmpty()) {
			String[] permissionsArray = new String[missingPermissions.size()];
			missingPermissions.toArray(permissionsArray);
			requestPermissions(permissionsArray, requestCode);
			return false;
		}
		return true;
	}

	@Override
	public void onError(ServerHelper.RequestErrorResult result) {
	}
}
