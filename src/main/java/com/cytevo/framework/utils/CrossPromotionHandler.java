/*
 * Decides on each call whether to show a promotion dialog for another game or a rating prompt,
 * using counters and answers in the "CROSS_PROMO" preferences. checkCrossPromo counts calls toward
 * two intervals and gives cross promotion priority over rating. showCross picks the next game with
 * scrollGames, skipping the host game and wrapping after LATEST. It shows the dialog only if that
 * game is not installed, and it advances "promoGame" either way. showRating uses the Play in-app
 * review flow on Lollipop and later, and otherwise a dialog that records the answer.
 */
package com.cytevo.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.cytevo.framework.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class CrossPromotionHandler {
    public static final int RPGCM = 0;
    public static final int DICE = 1;
    public static final int TMM = 2;
    /**
     * Highest game index; scrollGames wraps past it, so it equals the last game constant.
     */
    public static final int LATEST = 2;

    private static CrossPromotionHandler instance;

    public static CrossPromotionHandler getInstance() {
        if(instance != null) return instance;
        return instance = new CrossPromotionHandler();
    }

    /**
     * Intervals count calls. With crossInterval 5 and ratingInterval 3 on fresh preferences, calls
     * 1 and 2 just store both counters, and call 3 shows rating and resets ratingTime to 0. Call 4
     * stores crossTime 4 and ratingTime 1, and call 5 resets crossTime and shows cross promotion,
     * leaving ratingTime at 1 because it returns early. Answers read -2 when unset and -1 for
     * never.
     */
    public boolean checkCrossPromo(Activity activity, int ratingInterval, int crossInterval, int avoidGame){
        if(activity == null) return false;
        SharedPreferences settings = activity.getSharedPreferences("CROSS_PROMO", Context.MODE_PRIVATE);
        int time = settings.getInt("ratingTime", 0);
        int crossTime = settings.getInt("crossTime", 0);
        int rated = settings.getInt("ratingAnswer", -2);
        int crossPromo = settings.getInt("crossAnswer", -2);

        crossTime++;
        time++;

        // if cross promo time and it has not been denied
        if(crossTime >= crossInterval){
            // When cross promotion was refused with never, crossTime is not written back, so the
            // stored value stays where it was and the rating check runs.
            if(crossPromo != -1){
                settings.edit().putInt("crossTime", 0).apply();
                showCross(activity, avoidGame);
                return true;
            }
        } else settings.edit().putInt("crossTime", crossTime).apply();

        // otherwise check for rating
        if(time >= ratingInterval){
            // Rating is skipped once answered ok (1) or never (-1); a plain no (0) asks again next
            // interval. On a skip, ratingTime is not written back.
            if(rated != -1 && rated != 1) {
                settings.edit().putInt("ratingTime", 0).apply();
                showRating(activity);
                return true;
            } else return false;
        }
        settings.edit().putInt("ratingTime", time).apply();

        return false;
    }

    private void showRating(Activity activity){
        // The in-app review path writes no ratingAnswer, so it stays unset and review is requested
        // again at each rating interval.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ReviewManager reviewManager = ReviewManagerFactory.create(activity);
            reviewManager.requestReviewFlow().addOnCompleteListener((task) -> {
                if(task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener((task2) -> {});
                }
            });
        } else {
            final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
            dialog.setTitle(R.string.rate_this_title);
            dialog.setMessage(R.string.rate_this_message);
            dialog.setPositiveButton(R.string.framework_ok, (d, id) -> {
                activity.getSharedPreferences("CROSS_PROMO", Context.MODE_PRIVATE).edit().putInt("ratingAnswer", 1).apply();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
                activity.startActivity(browserIntent);
            });
            dialog.setNegativeButton(R.string.framework_no, ((d, id) ->
                    activity.getSharedPreferences("CROSS_PROMO", Context.MODE_PRIVATE).edit().putInt("ratingAnswer", 0).apply()
            ));
            dialog.setNeutralButton(R.string.framework_never, ((d, id) ->
                    activity.getSharedPreferences("CROSS_PROMO", Context.MODE_PRIVATE).edit().putInt("ratingAnswer", -1).apply()
            ));
            dialog.show();
        }
    }


    private void showCross(Activity activity, int avoidGame){
        SharedPreferences settings = activity.getSharedPreferences("CROSS_PROMO", Context.MODE_PRIVATE);
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
        int promoGame = settings.getInt("promoGame", 0);
        promoGame = scrollGames(promoGame, avoidGame);
        setGameMessage(dialog, promoGame);

        // Installed game: no dialog, only advance promoGame so the next cross turn tries the
        // following game.
        if( Utils.getInstance().isPackageInstalled(getPackage(activity, promoGame), activity.getPackageManager())){
            settings.edit().putInt("promoGame", promoGame + 1).apply();
        } else {
            int finalGame = promoGame;
            dialog.setPositiveButton(R.string.framework_ok, ((d, id) -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getGameUrl(activity, finalGame)));
                browserIntent.setPackage("com.android.vending");
                activity.startActivity(browserIntent);
            }));
            dialog.setNegativeButton(R.string.framework_no, ((d, id) -> {

            }));
            dialog.setNeutralButton(R.string.framework_never, ((d, id) ->
                activity.getSharedPreferences("CROSS_PROMO", Context.MODE_PRIVATE).edit().putInt("crossAnswer", -1).apply()
            ));
            // Button taps also dismiss the dialog, so promoGame advances after any outcome.
            dialog.setOnDismissListener((d) -> {
                activity.getSharedPreferences("CROSS_PROMO", Context.MODE_PRIVATE).edit().putInt("promoGame", finalGame + 1).apply();
            });
            dialog.show();
        }
    }

    /**
     * Skips avoidGame and wraps past LATEST. For example, stored 3 with avoidGame 0 gives 3 > 2,
     * then scrollGames(0, 0) returns 1. The recursive call starts at 0 and increments at most
     * once, so it never recurses again while LATEST is at least 1.
     */
    private int scrollGames(int promoGame, int avoidGame){
        if(promoGame == avoidGame) promoGame++;
        if(promoGame > LATEST){
            return scrollGames(0, avoidGame);
        }
        return promoGame;
    }

    /**
     * Returns an empty string for an index that matches no game.
     */
    private String getPackage(Activity activity, int game){
        switch (game){
            case RPGCM: return activity.getResources().getString(R.string.framework_rpgcm_pkg);
            case DICE: return activity.getResources().getString(R.string.framework_dice_pkg);
            case TMM: return activity.getResources().getString(R.string.framework_tmm_pkg);
        }
        return "";
    }

    /**
     * Any other index leaves the dialog with no title or message.
     */
    private void setGameMessage(MaterialAlertDialogBuilder dialog, int promoGame) {
        switch (promoGame){
            case RPGCM:
                dialog.setTitle(R.string.framework_try_rpgcm_title);
                dialog.setMessage(R.string.framework_try_rpgcm_message);
                break;
            case DICE:
                dialog.setTitle(R.string.framework_try_dice_title);
                dialog.setMessage(R.string.framework_try_dice_message);
                break;
            case TMM:
                dialog.setTitle(R.string.framework_try_tmm_title);
                dialog.setMessage(R.string.framework_try_tmm_message);
                break;
        }
    }

    private String getGameUrl(Activity activity, int game){
        switch (game){
            case RPGCM: return activity.getResources().getString(R.string.framework_rpgcm_url);
            case DICE: return activity.getResources().getString(R.string.framework_dice_url);
            case TMM: return activity.getResources().getString(R.string.framework_tmm_url);
        }
        return "";
    }

}
