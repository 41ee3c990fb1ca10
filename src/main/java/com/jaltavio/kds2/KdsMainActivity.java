/*
 * Runs the kitchen display screen: dish cards sit in a waiting lane on the left, a working lane on
 * the right, and a finished lane that takes the left slot when leftSwitch is on, while in PRE mode
 * the left lane is hidden and right-lane dishes are routed to client stations over a socket.
 * DishMgr, a shared singleton, owns the dish lists; the adapters show its lists, and taps, scans
 * and dialog results change a dish through DishMgr or KdsUtils and then call refreshLane, which
 * reloads a lane at most once per one or two seconds. A one-second RxJava ticker delivered on the
 * main thread drives the clock, timed lane reloads, the new-dish sound signalled by
 * FollowSyncThread, automatic cook-ticket printing and spoken notices. onCreate builds views,
 * adapters and listeners; rebuildLayout, run from onResume and from the ticker, then sizes the
 * lanes and attaches their layout managers.
 */
package com.jaltavio.kds2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.kds2.holder.ButtonViewHolder;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.Dish.Status;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.TtsManager;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.gcssloop.widget.PagerGridSnapHelper;
import com.google.gson.Gson;

import es.dmoral.toasty.Toasty;

import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import io.reactivex.disposables.Disposable;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.Sentry;

import listener.ChildClickListener;

import app.support.ResultCallback;
import app.support.SocketClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observer;
import io.reactivex.Observable;

import static com.jaltavio.kds2.DishMgr.KDSMode.PRE;
import static com.jaltavio.kds2.vo.Dish.Status.DONE;
import static com.jaltavio.kds2.vo.Dish.Status.DUPLICATE;
import static com.jaltavio.kds2.vo.Dish.Status.INVALID;
import static com.jaltavio.kds2.vo.Dish.Status.LEFT;
import static com.jaltavio.kds2.vo.Dish.Status.RIGHT;

public class KdsMainActivity extends AppCompatActivity {
    /**
     * Last reload times for the three lanes, kept in static fields and read by refreshLane to
     * throttle reloads; writing 0 into lastRightRefreshMillis makes the next RIGHT refresh reload
     * at once, which is how startCooking, completeDish and onSendSuccess force it.
     */
    public static long lastLeftRefreshMillis = 0;
    public static long lastRightRefreshMillis = 0;
    public static long lastDoneRefreshMillis = 0;

    /**
     * Set from DishMgr.getInstance() in onCreate, and again in onResume if still null; nearly
     * every method here reads it without a null check.
     */
    public DishMgr dishMgr = null;
    public SharedPreferences appPrefs;
    /**
     * Read from the "doing_print" preference; when true, startCooking prints a cook ticket,
     * onSendSuccess prints one in PRE mode, sendPrintJob tags the outgoing JSON with PRINT_COOK,
     * and the ticker queues cook tickets for pending dishes when DishMgr is in auto-print mode.
     */
    public boolean doingPrint = false;
    /**
     * From the "receiv_print" preference; while it or DishMgr.filterPaid is true, every tick
     * queues a cook ticket for each dish from getUnprintedDishes, and the doingPrint auto-print
     * branch is not used.
     */
    public boolean receivPrint = false;
    /**
     * The initializer value is replaced in onCreate by the "done_print" preference, whose default
     * there is false, so done tickets print only when that preference is set.
     */
    public boolean donePrint = true;
    /**
     * Chooses what a tap on a union of two or more dishes does: KdsUtils.pendingText asks a chef
     * and a quantity through splitUnionByChef, KdsUtils.selectDeskMode opens the unit list through
     * showUnionItemList, and any other value handles the union as one dish.
     */
    public String unionDoneType = KdsUtils.selectDeskMode;
    /**
     * Written by the single-dish sending thread after its third failed attempt, and shown as an
     * error toast when either network label is tapped; an empty value makes those taps do nothing.
     */
    public String errorMessage = "";

    /**
     * Captured in the ticker's onSubscribe so onDestroy can stop the one-second interval.
     */
    public Disposable intervalDisposable = null;

    /**
     * Text of the last spoken notice; a queued dish whose page text equals it gets no speech or
     * toast, and it is reset to empty once the notify queue runs dry, so the same text can be
     * spoken again later.
     */
    public String lastVoiceText = "";
    /**
     * Digits typed by a keyboard-style barcode scanner, gathered in dispatchKeyEvent on key-up and
     * parsed and cleared when Enter is released.
     */
    public String barcodeInput = "";
    /**
     * True while a spoken notice started by the ticker is playing; the TTS callback clears it on
     * success or error, and while it is true the ticker takes nothing from KdsUtils.notifyQueue.
     */
    public boolean printing = false;
    /**
     * Parsed from the "voice_out_count" preference with KdsCenter.parseIntOrZero and passed to
     * TtsManager.speak; zero, or a value that is not a number, turns speech off, but the warning
     * toast for the notice still shows.
     */
    public int voiceOutCount = 2;
    /**
     * Holds the value returned by dishMgr.checkDelayedDishes on the 20th second of each 30-tick
     * cycle.
     */
    public int pendingCount = 0;

    /**
     * Card layout for all three lanes, and the count passed as the first argument of every
     * PagerGridLayoutManager and as the span count of the plain GridLayoutManager used when paging
     * is off; onCreate may swap both by brand or account.
     */
    public int itemLayoutRes = R.layout.kd_grid_item2;
    public int columnCount = 10;
    /**
     * Page state of the three paged lanes, filled by PageListener callbacks set in rebuildLayout;
     * indexes start at 0 and updateBottomBar shows them as index+1 over count, for example index 1
     * of 3 as "2/3".
     */
    public int leftPageCount = 0;
    public int leftPageIndex = 0;
    public int overPageCount = 0;
    public int overPageIndex = 0;
    public int rightPageCount = 0;
    public int rightPageIndex = 0;

    public RecyclerView leftRecyclerView;
    public RecyclerView rightRecyclerView;
    public RecyclerView overRecyclerView;
    public LeftAdapter leftAdapter;
    public RightAdapter rightAdapter;
    public OverAdapter overAdapter;
    public PagerGridLayoutManager leftLayoutManager;
    public PagerGridLayoutManager rightLayoutManager;
    public PagerGridLayoutManager overLayoutManager;
    /**
     * Checked means the finished lane is shown in the left slot in place of the waiting lane;
     * refreshLane skips LEFT while it is checked and skips DONE while it is not.
     */
    public Switch leftSwitch;
    /**
     * One popup card shared by the client list and the union unit list, whichever adapter was last
     * set on clientsRecyclerView; any key event and any touch on the right lane hide it.
     */
    public CardView clientsCard;
    public ConstraintLayout mainLayout;
    public TextView networkText, networkText2, bottomText, bottomRightText, bottomRightTitle;

    public RecyclerView clientsRecyclerView;
    public BaseQuickAdapter clientAdapter;
    /**
     * Client stations this screen can send to, only those flagged select_send or all_send, loaded
     * once in onCreate; the same list backs clientAdapter, and onSendSuccess edits each entry's
     * select_dish list to remember where a dish name goes.
     */
    public ArrayList<KClient> clients = new ArrayList<>();
    /**
     * Replaced by a new ItemAdapter each time showUnionItemList opens; dispatchItem redraws it
     * after a unit changes state.
     */
    public BaseQuickAdapter itemAdapter;

    /**
     * Dish waiting for a client to be picked in the client list; each path in this class that
     * shows clientAdapter sets it first, and the client click handler in onCreate reads it.
     */
    public Dish pendingClientDish = null;//等待菜品：分端
    /**
     * Set when a left-lane dish name is tapped and the dish has an empty dst, cleared when it has
     * one.
     */
    public Dish pendingDish = null;//等待菜品：分菜

    /**
     * Created only by initDeskList, which bindListener runs when the printer type is "acw"; once
     * non-null it also makes the lane cards and the right lane narrower to leave room for the desk
     * column.
     */
    public RecyclerView deskRecyclerView;
    public DeskAdapter deskAdapter;
    /**
     * Seconds from the "time_auto_right" preference, read only when "auto_right" is on and 0
     * otherwise.
     */
    public int autoRightSeconds = 0;
    public boolean logLevelFull = false;
    public boolean disableDone = false;
    public boolean disablePager = false;
    /**
     * Staff last picked in a chef dialog; its name is what gets written into the dish.
     */
    public XjkData.Staff chefStaff = null;
    /**
     * Desk whose units the right lane shows after a tap in the desk list, or null for the full
     * display list; while set, right-lane click positions index its getUnionsByOrd() list, and a
     * RIGHT reload that passes the throttle clears it.
     */
    public Dish selectedDesk;
    /**
     * Trail of steps for the current send (chef, client, result), uploaded with log code "201" and
     * emptied after the send succeeds or fails.
     */
    public String sendLog = "";
    /**
     * Right lane column count, read from "kds_right_col" and cycled 1 to 2 to 3 to 1 by
     * rebuildLayout(true); PRE mode forces 3, and 3 turns DishMgr pickup mode on.
     */
    public int rightColumns = 2;
    /**
     * Right-lane adapter position of the card being completed, so completeDish can remove just
     * that card; -1 means none, and a cancelled chef dialog or a finished completion puts it back
     * to -1.
     */
    public int pendingPosition = -1;

    /**
     * Desk buttons for the optional desk column: desk name, and the union count when above zero,
     * blank otherwise; only the name view reports clicks.
     */
    public static class DeskAdapter extends BaseQuickAdapter<Dish, ButtonViewHolder> {
        public DeskAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(ButtonViewHolder helper, Dish item) {
            helper.addOnClickListener(R.id.jd_item_desknameTv);
            helper.setText(R.id.jd_item_desknameTv, item.getDesk());
            helper.setTextColor(R.id.jd_item_desknameTv, Color.DKGRAY);
            if (item.getUnionItemSize() > 0) {
                helper.setText(R.id.jd_item_progressTv, item.getUnionItemSize() + "");
            } else {
                helper.setText(R.id.jd_item_progressTv, "");
            }
            helper.setVisible(R.id.jd_item_peopleTv, false);
        }
    }

    /**
     * Rows of the popup unit list; status is the lane the popup was opened for and kdsMode the
     * DishMgr mode at that time, both set by showUnionItemList before use.
     */
    public static class ItemAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public Dish.Status status;
        public DishMgr.KDSMode kdsMode = DishMgr.KDSMode.COOK;

        public ItemAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            helper.setText(R.id.jd_item_desknameTv, item.getDesk());
            helper.setText(R.id.jd_item_dishNameTv, item.getName() + item.getKw() + "\n" + item.getBz());
            String memo = item.getDuration() + "分钟";
            if (!item.getQty2().equals("") && !item.getQty2().equals("0"))
                memo += "   (" + item.getQty2() + " 条)";
            helper.setText(R.id.jd_item_timeTv, memo);
            helper.setText(R.id.jd_item_dishStateTv, item.getQtyUnit());

            // In PRE mode every row gets a clickable send button; otherwise the button is enabled
            // and clickable only for units whose state equals the popup status, so a unit that has
            // already moved on shows disabled.
            if (kdsMode == DishMgr.KDSMode.PRE) {
                helper.setText(R.id.jd_item_finishTv, "送单");
                helper.addOnClickListener(R.id.jd_item_finishTv);
            } else {
                if (status == LEFT)
                    helper.setText(R.id.jd_item_finishTv, "制作");
                else
                    helper.setText(R.id.jd_item_finishTv, "完成");
                if (item.getState() == status) {
                    helper.addOnClickListener(R.id.jd_item_finishTv);
                    helper.setEnabled(R.id.jd_item_finishTv, true);
                } else {
                    helper.setEnabled(R.id.jd_item_finishTv, false);
                }
            }
        }

        public Dish.Status getStatus() {
            return status;
        }

        public DishMgr.KDSMode getKdsMode() {
            return kdsMode;
        }

        public void setStatus(Dish.Status status) {
            this.status = status;
        }

        public void setKdsMode(DishMgr.KDSMode kdsMode) {
            this.kdsMode = kdsMode;
        }
    }

    /**
     * Inner rather than static so it can call bindDishView and read deskRecyclerView; the same
     * holds for LeftAdapter and OverAdapter.
     */
    public class RightAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public RightAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            // Finish takes both a tap and a long press and the desk name a long press;
            // initRightLane handles each.
            helper.addOnClickListener(R.id.jd_item_finishTv);
            helper.addOnLongClickListener(R.id.jd_item_finishTv);
            helper.addOnLongClickListener(R.id.jd_item_desknameTv);
            bindDishView(helper, item, 2);
        }

        /**
         * Each card is a third of the screen width less 10 px, or with the desk column a third of
         * what remains after round(70 × scale); for a 1920 px screen that is 630, or with scale
         * 1.5 it is (1920 − 105) / 3 − 10 = 595.
         */
        @Override
        public View getItemView(int layoutResId, ViewGroup parent) {
            View v = super.getItemView(layoutResId, parent);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.width = KdsCenter.screenWidth / 3 - 10;
            if (deskRecyclerView != null) {
                lp.width = Math.round(KdsCenter.screenWidth - KdsCenter.scale * 70.0F) / 3 - 10;
            }
            v.setLayoutParams(lp);
            return v;
        }
    }

    public class LeftAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public LeftAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            // Finish and dish name are the two tappable parts; initLeftLane handles both.
            helper.addOnClickListener(R.id.jd_item_finishTv);
            helper.addOnClickListener(R.id.jd_item_dishNameTv);
            bindDishView(helper, item, 1);
        }

        /**
         * Same width rule as RightAdapter.getItemView.
         */
        @Override
        public View getItemView(int layoutResId, ViewGroup parent) {
            View v = super.getItemView(layoutResId, parent);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.width = KdsCenter.screenWidth / 3 - 10;
            if (deskRecyclerView != null) {
                lp.width = Math.round(KdsCenter.screenWidth - KdsCenter.scale * 70.0F) / 3 - 10;
            }
            v.setLayoutParams(lp);
            return v;
        }
    }

    /**
     * Keeps the layout's own card width and makes only the finish (reprint) button tappable.
     */
    public class OverAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public OverAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            helper.addOnClickListener(R.id.jd_item_finishTv);
            bindDishView(helper, item, 3);
        }
    }

    /**
     * Client-station rows for the popup list: station name, its IP, and a fixed send button; state
     * and time views are hidden.
     */
    public static class ClientAdapter extends BaseQuickAdapter<KClient, BaseViewHolder> {
        public ClientAdapter(int layoutResId, @Nullable List<KClient> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, KClient item) {
            helper.addOnClickListener(R.id.jd_item_finishTv);
            helper.setText(R.id.jd_item_desknameTv, item.getName());
            helper.setText(R.id.jd_item_dishNameTv, item.getClientip());
            helper.setGone(R.id.jd_item_dishStateTv, false);
            helper.setGone(R.id.jd_item_timeTv, false);
            helper.setText(R.id.jd_item_finishTv, "送单");
        }
    }

    /**
     * Passing the layout here makes AppCompatActivity set the content view during super.onCreate,
     * so findViewById works right after it.
     */
    public KdsMainActivity() {
        super(R.layout.activity_kds_main);
    }

    /**
     * Fills one dish card for any of the three lanes. Nothing is bound when KdsCenter.account
     * equals the one value tested first. INVALID, DUPLICATE and DONE cards, and the fs strings "急"
     * and "退", return early, so they skip the overdue and warning colours and the sell-out line at
     * the end; other cards run to the end.
     */
    private void bindDishView(BaseViewHolder helper, Dish item, int index) {
        if (!KdsCenter.account.equals("58014311")) {
            ((TextView) helper.getView(R.id.jd_item_desknameTv)).setTypeface(null, Typeface.BOLD);
            // A union of two or more shows its union text in a smaller font (18 rather than 22
            // before scaling) and no people count; a single dish shows desk and people.
            if (item.getUnionItemSize() > 1) {
                helper.setText(R.id.jd_item_desknameTv, item.getUnionItemStr());
                ((TextView) helper.getView(R.id.jd_item_desknameTv)).setTextSize((KdsCenter.scaleToScreen(18) + 4));
                helper.setText(R.id.jd_item_peopleNumTv, "");
            } else {
                helper.setText(R.id.jd_item_desknameTv, item.getDesk());
                ((TextView) helper.getView(R.id.jd_item_desknameTv)).setTextSize((KdsCenter.scaleToScreen(22) + 4));
                helper.setText(R.id.jd_item_peopleNumTv, item.getPerson() + "人");
            }
            if (item.getKw().isEmpty())
                helper.setText(R.id.jd_item_dishNameTv, item.getName());//直接显示菜名
            else
                helper.setText(R.id.jd_item_dishNameTv, item.getName() + "," + item.getKw());

            String memo = "";
            // For fs strings "预" and "自" with a take_time of at least 11 characters the time line
            // shows take_time from its sixth character on; shorter values fall back to the minutes
            // count like other dishes.
            if (item.getFsStr().equals("预") || item.getFsStr().equals("自")) {
                //预订单，显示用餐时间
                if (item.getTake_time().length() >= 11)
                    memo += "[" + item.getTake_time().substring(5) + "]";
                else
                    memo += item.getDuration() + "分钟";
            } else
                memo += item.getDuration() + "分钟";
            // memo is the short time line; fullMemo adds qty2, amount and the trimmed bz, for
            // example "8分钟" with qty2 "2", amt "36" and an empty bz gives "8分钟   (2 条)  ¥36".
            String fullMemo = memo;
            if (!item.getQty2().equals("") && !item.getQty2().equals("0"))
                fullMemo += "   (" + item.getQty2() + " 条)";
            if (!item.getAmt().equals(""))
                fullMemo += "  ¥" + item.getAmt();

            String cookButlerTip = item.getBz();
            int idx = item.getBz().indexOf("食客手机尾号");//去掉手机号
            // The second phrase is looked for only when the first is absent, so if both appear the
            // cut is at the first phrase even when the second comes earlier; the same holds for
            // the second pair of phrases below.
            if (idx == -1)
                idx = item.getBz().indexOf("收餐人隐私号");
            if (idx >= 0) {
                cookButlerTip = item.getBz().substring(0, idx);
            }
            idx = cookButlerTip.indexOf("顾客需要");//去掉环保信息
            if (idx == -1)
                idx = cookButlerTip.indexOf("环保单");
            if (idx >= 0) {
                cookButlerTip = cookButlerTip.substring(0, idx);
            }

            if (!cookButlerTip.equals(""))
                fullMemo += " " + cookButlerTip;
            // Only the shown text is cut to 30 characters; the later "转台"/"换台" check still uses
            // the full fullMemo.
            if (fullMemo.length() > 30)
                helper.setText(R.id.jd_item_timeTv, fullMemo.substring(0, 30));
            else
                helper.setText(R.id.jd_item_timeTv, fullMemo);
            // getDoTimerByFood returns a time for the dish name; 0 hides the timer, and a
            // countdown that reads "00:00" turns red. setGone(id, true) shows the view.
            int intSec = dishMgr.getDoTimerByFood(item.getName());
            if (intSec == 0) {
                helper.setGone(R.id.jd_item_TimerTv, false);
            } else {
                helper.setGone(R.id.jd_item_TimerTv, true);
                String durationTimer = item.getDurationTimer(intSec);
                if (durationTimer.equals("00:00"))
                    helper.setTextColor(R.id.jd_item_TimerTv, Color.RED);
                else
                    helper.setTextColor(R.id.jd_item_TimerTv, Color.GRAY);
                helper.setText(R.id.jd_item_TimerTv, durationTimer);
            }

            // A takeout dish (isTakout 1) gets a yellow number and the "外" marker; others reset
            // both, which matters because a recycled holder may come from a takeout card.
            if (item.getIsTakout() == 1) {
                helper.setBackgroundColor(R.id.jd_item_numberTv, Color.YELLOW);
                helper.setTextColor(R.id.jd_item_dpiTv, Color.YELLOW);
                helper.setText(R.id.jd_item_dpiTv, "外");
            } else {
                helper.setBackgroundColor(R.id.jd_item_numberTv, Color.TRANSPARENT);
                helper.setTextColor(R.id.jd_item_dpiTv, Color.DKGRAY);
                helper.setText(R.id.jd_item_dpiTv, "");
            }
            helper.setText(R.id.jd_item_dishCountTv, item.getQtyUnit());
            // getDurationNew() below 30000 shows the count in blue, anything else dark gray.
            if (item.getDurationNew() < 30000) {
                helper.setTextColor(R.id.jd_item_dishCountTv, Color.BLUE);
            } else
                helper.setTextColor(R.id.jd_item_dishCountTv, Color.DKGRAY);
            // Layouts that have a memo view split the text: the time line goes back to the short
            // memo and the trimmed bz goes to the memo view, replacing the fullMemo set above.
            if (helper.getView(R.id.jd_item_memoTv) != null) {
                helper.setText(R.id.jd_item_timeTv, memo);
                helper.setText(R.id.jd_item_memoTv, cookButlerTip);
            }
            // Desk-name border: takeout wins, then "转台" or "换台" anywhere in fullMemo (so also from
            // bz), then the default.
            if (item.getIsTakout() == 1) {
                helper.setBackgroundRes(R.id.jd_item_desknameTv, R.drawable.border_radius_yellow);
            } else if (fullMemo.contains("转台") || fullMemo.contains("换台")) {
                helper.setBackgroundRes(R.id.jd_item_desknameTv, R.drawable.border_radius_blue);
            } else {
                helper.setBackgroundRes(R.id.jd_item_desknameTv, R.drawable.border_radius_default);
            }
            helper.setText(R.id.jd_item_numberTv, String.valueOf(item.getSn()));
            // The button label follows state; INVALID, DUPLICATE and DONE cards also get a gray or
            // silver background and end here. RIGHT in PRE mode reads "传送" and otherwise "完成".
            if (item.getState() == LEFT) {
                helper.setText(R.id.jd_item_finishTv, "制作");
            } else if (dishMgr.getMode().equals(PRE) && item.getState() == RIGHT) {
                helper.setText(R.id.jd_item_finishTv, "传送");
            } else if (item.getState() == RIGHT) {
                helper.setText(R.id.jd_item_finishTv, "完成");
            } else if (item.getState() == INVALID) {
                helper.setText(R.id.jd_item_finishTv, "过期");
                helper.setBackgroundRes(R.id.jd_itemly, R.color.gray);
                return;
            } else if (item.getState() == DUPLICATE) {
                helper.setText(R.id.jd_item_finishTv, "重单");
                helper.setBackgroundRes(R.id.jd_itemly, R.color.gray);
                return;
            } else if (item.getState() == DONE) {
                helper.setText(R.id.jd_item_finishTv, "补打");
                helper.setBackgroundRes(R.id.jd_itemly, R.color.silver);
                helper.setVisible(R.id.jd_item_dishStateTv, false);

                // An isprint of -1 marks a failed print: the number view shows the failure text in
                // red.
                if (item.getIsprint() == -1) {
                    helper.setText(R.id.jd_item_numberTv, "打印\n失败");
                    helper.setTextColor(R.id.jd_item_numberTv, Color.RED);
                }
                // Done cards swap the time line for receive time and minutes taken.
                helper.setText(R.id.jd_item_timeTv, "[" + item.getReceiveTime() + "] 用时" + item.getDoneDuration() + "分");
                return;
            }
            // The fs string picks the tag colour; unknown strings fall to green. "急" colours the
            // whole card light red and "退" light purple, and both return here; "退" with a quantity
            // of 0 or more relabels the button "取消".
            String memo2 = item.getFsStr();
            helper.setText(R.id.jd_item_dishStateTv, dishMgr.getStatusLabel(item));
            if (memo2.equals("即"))
                helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.green);
            else if (memo2.equals("叫"))
                helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.blue);
            else if (memo2.equals("停"))
                helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.md_blue_50);
            else if (memo2.equals("预"))
                helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.colorPrimary);
            else if (memo2.equals("加"))
                helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.orange);
            else if (memo2.equals("急")) {
                helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.red);
                helper.setBackgroundRes(R.id.jd_itemly, R.color.light_red);
                return;
            } else if (memo2.equals("起"))
                helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.md_orange_200);
            else if (memo2.equals("退")) {
                helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.light_purple);
                helper.setBackgroundRes(R.id.jd_itemly, R.color.light_purple);
                if (item.getQty() >= 0f) {
                    helper.setText(R.id.jd_item_finishTv, "取消");
                }
                return;
            } else {
                helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.green);
            }
            // fs 1, 6 and 11 stay light gray before any overdue or warning check; other dishes
            // turn light red when overdue, yellow when warning, light gray otherwise.
            if (item.getFs() == 1 || item.getFs() == 6 || item.getFs() == 11) {
                helper.setBackgroundRes(R.id.jd_itemly, R.color.light_gray);
            } else if (dishMgr.isOverdue(item)) {
                helper.setBackgroundRes(R.id.jd_itemly, R.color.light_red);
            } else if (dishMgr.isWarning(item)) {
                helper.setBackgroundRes(R.id.jd_itemly, R.color.yellow);
            } else {
                helper.setBackgroundRes(R.id.jd_itemly, R.color.light_gray);
            }

            // The timer view is reused for the sell-out quantity: an empty string makes it
            // invisible, overriding what the timer step set, and a non-empty one shows it white on
            // red.
            String str = KdsUtils.getSellOutQty(item);
            if (str.equals("")) {
                helper.setVisible(R.id.jd_item_TimerTv, false);
            } else {
                helper.setVisible(R.id.jd_item_TimerTv, true);
                helper.setText(R.id.jd_item_TimerTv, str);
                helper.setBackgroundColor(R.id.jd_item_TimerTv, Color.RED);
                helper.setTextColor(R.id.jd_item_TimerTv, Color.WHITE);
            }
        }
    }

    /**
     * Called from the ticker on ticks it lets through whose number leaves remainder 1 when divided
     * by 3; paints the clock, the status label and the main background.
     */
    private void updateClock() {
        String timeText;
        // The pattern puts date and time on two lines of the same label.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd\nHH:mm", Locale.CHINA);
        Date date = new Date(System.currentTimeMillis());
        timeText = formatter.format(date);
        ((TextView) findViewById(R.id.time_text)).setText(timeText);
        int backColor = Color.parseColor("#fffdd666");//黄色
        int mainColor = Color.parseColor("#fff0231e");
        String msg = KdsCenter.authCode;
        // An empty authCode shows device and shop in green on the dark background. Otherwise the
        // code itself is shown in yellow on red.
        if (msg.equals("")) {
            backColor = Color.parseColor("#ff44b54b");//绿色
            msg = KdsCenter.deviceName + ":" + KdsCenter.shopCode;
            mainColor = Color.parseColor("#ff262b30");//蓝黑色
        }
        networkText.setText(msg);
        networkText.setTextColor(backColor);
        networkText2.setText(msg);
        networkText2.setTextColor(backColor);

        // The background is reapplied on every call, so it follows authCode as it changes.
        ConstraintLayout constraintLayout = findViewById(R.id.cl_kds_main);
        if (constraintLayout != null) {
            constraintLayout.setBackgroundColor(mainColor);
        }
    }

    /**
     * Builds the waiting lane. Tapping finish on a union of two or more follows unionDoneType: pendingText
     * asks chef and amount, selectDeskMode opens the unit list, any other value starts the whole union. A
     * single dish starts at once.
     */
    public final void initLeftLane() {
        // refreshLane(LEFT) only calls notifyDataSetChanged and never sets new data, so this lane
        // shows the list object passed here.
        leftAdapter = new LeftAdapter(itemLayoutRes,
                dishMgr.getSortedDishes());

        leftAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // getDishAt2 maps the adapter position to a dish; null ends the tap.
                Dish dish = dishMgr.getDishAt2(position);
                if (dish == null)
                    return;
                if (view.getId() == R.id.jd_item_finishTv && !disableDone) {
                    if (dish.getUnionItemSize() > 1) {
                        if (unionDoneType.equals(KdsUtils.pendingText))
                            splitUnionByChef(dish, LEFT);
                        else if (unionDoneType.equals(KdsUtils.selectDeskMode))
                            showUnionItemList(dish, LEFT);
                        else {
                            startCooking(dish);
                            // The card is removed at once rather than waiting for the next
                            // throttled reload of this lane.
                            leftAdapter.notifyItemRemoved(position);
                        }
                    } else {
                        startCooking(dish);
                        leftAdapter.notifyItemRemoved(position);
                    }
                    return;
                }
                // A dish name tap with an empty dst remembers the dish and opens its unit list;
                // dst is filled by onSendSuccess with the client IP the dish went to.
                if (view.getId() == R.id.jd_item_dishNameTv) {
                    if (dish.getDst().isEmpty()) {
                        pendingDish = dish;
                        showUnionItemList(dish, LEFT);
                        return;
                    }
                    pendingDish = null;
                }
            }
        });
    }

    public final void initRightLane() {
        // Data comes from buildDisplayList; refreshLane(RIGHT) replaces it with setNewData on each
        // reload that passes the throttle.
        rightAdapter = new RightAdapter(itemLayoutRes,
                dishMgr.buildDisplayList());

        rightAdapter.setOnItemChildClickListener(new ChildClickListener() {
            @Override
            public void onChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The position refers to the list the adapter shows: the desk's units while
                // selectedDesk is set, otherwise the dish from getHistoryDish.
                Dish dish = dishMgr.getHistoryDish(position);
                if (selectedDesk != null)
                    dish = selectedDesk.getUnionsByOrd().get(position);
                if (dish == null)
                    return;
                // Only a tap on finish acts, and not when disableDone is set.
                if (view.getId() != R.id.jd_item_finishTv || disableDone)
                    return;
                //点击完成
                if (dishMgr.getMode() == PRE) {
                    pendingClientDish = dish;
                    int[] location = new int[2];
                    view.getLocationInWindow(location); //获取在当前窗口内的绝对坐标
                    // In PRE mode an fs 9 dish is completed here without going to any client.
                    if (dish.getFs() == 9) {
                        pendingPosition = position;
                        chooseChefThenComplete(dish);
                        return;
                    }
                    // findTargetClient picks a client by the rules it keeps; with none, the client
                    // list opens so the cook picks one, unless the quantity is 0 or less, in which
                    // case the card is hidden.
                    KClient client = findTargetClient(dish);
                    if (client == null) {
                        if (dish.getQty() > 0) {
                            clientsCard.setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.title_clients)).setText(dish.getName() + " " + dish.getUnionItemSize() + "单");
                            clientsRecyclerView.setAdapter(clientAdapter);
                            clientAdapter.notifyDataSetChanged();
                        } else
                            clientsCard.setVisibility(View.INVISIBLE);
                        return;
                    }
                    // A union of several units asks how many to send; a single dish goes straight
                    // out.
                    if (dish.getUnionItemSize() > 1)
                        promptSplitUnionCount(client, dish);
                    else
                        sendToClient(client, dish);
                    return;
                }
                // Outside PRE, a merged union follows unionDoneType; any other value falls through
                // and completes the whole union as one dish.
                if (dishMgr.isMerging() && dish.getUnionItemSize() > 1) {
                    if (unionDoneType.equals(KdsUtils.pendingText)) {
                        splitUnionByChef(dish, RIGHT);
                        return;
                    }
                    if (unionDoneType.equals(KdsUtils.selectDeskMode)) {
                        showUnionItemList(dish, RIGHT);
                        return;
                    }
                }
                // Recording the position lets completeDish remove just this card.
                pendingPosition = position;
                chooseChefThenComplete(dish);
            }
        });
        // Long presses always return true, so no tap follows them.
        rightAdapter.setOnItemChildLongClickListener(new BaseQuickAdapter.OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
                Dish dish = dishMgr.getHistoryDish(position);
                if (selectedDesk != null)
                    dish = selectedDesk.getUnionsByOrd().get(position);
                if (dish == null) {
                    return true;
                }
                // Long press on the desk name: in PRE mode it opens the unit list as LEFT;
                // otherwise it does what a finish tap does outside PRE, without the disableDone
                // check.
                if (view.getId() == R.id.jd_item_desknameTv) {
                    if (dishMgr.getMode() == PRE) {
                        showUnionItemList(dish, LEFT);
                        return true;
                    }
                    if (dishMgr.isMerging() && dish.getUnionItemSize() > 1) {
                        if (unionDoneType.equals(KdsUtils.pendingText)) {
                            splitUnionByChef(dish, RIGHT);
                        } else if (unionDoneType.equals(KdsUtils.selectDeskMode)) {
                            showUnionItemList(dish, RIGHT);
                        } else {
                            pendingPosition = position;
                            chooseChefThenComplete(dish);
                        }
                    } else {
                        pendingPosition = position;
                        chooseChefThenComplete(dish);
                    }
                } else if (view.getId() == R.id.jd_item_finishTv && dishMgr.getMode() == PRE) {
                    if (KdsUtils.takeoutRoute)
                        return true;
                    pendingClientDish = dish;
                    int[] location = new int[2];
                    view.getLocationInWindow(location); //获取在当前窗口内的绝对坐标
                    if (dish.getQty() > 0) {
                        clientsRecyclerView.setAdapter(clientAdapter);
                        clientsCard.setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.title_clients)).setText(dish.getName() + " " + dish.getUnionItemSize() + "单");
                        clientAdapter.notifyDataSetChanged();
                    } else
                        clientsCard.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });
    }

    public final void initOverLane() {
        // Positions map through getDoneDish; a tap on finish reprints the receipt ticket, a tap
        // elsewhere on the card opens the dish dialog.
        overAdapter = new OverAdapter(itemLayoutRes,
                dishMgr.getFinishedDishes());
        overAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            Dish dish = dishMgr.getDoneDish(position);
            if (view.getId() == R.id.jd_item_finishTv) {
                //补打
                KdsUtils.printDishTicket(this, KdsUtils.PRINT_RECEIPT, dish);
            }
        });
        overAdapter.setOnItemClickListener((adapter, view, position) -> {
            Dish dish = dishMgr.getDoneDish(position);
            DishRFDialog dialog = new DishRFDialog();
            dialog.setup(dish, 3, new DishActionCallback(KdsMainActivity.this, dish));
            dialog.show(getSupportFragmentManager(), "DishDialogFragment");
        });
    }

    /**
     * Adds the desk column; bindListener calls it only when the printer type is "acw", and
     * rebuildLayout then sizes it.
     */
    public final void initDeskList() {
        TextView deskTitle = findViewById(R.id.bottom_center_title);
        deskTitle.setVisibility(View.VISIBLE);
        deskRecyclerView = findViewById(R.id.recycler_view_desk);
        deskRecyclerView.setVisibility(View.VISIBLE);
        // Ten spans laid out horizontally.
        deskRecyclerView.setLayoutManager(new GridLayoutManager(this, 10, RecyclerView.HORIZONTAL, false));
        deskRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The desk view is rebuilt before getDisplayList is read, so the buttons start from
        // current data.
        dishMgr.rebuildAllDeskView();
        selectedDesk = null;
        deskAdapter = new DeskAdapter(R.layout.kd_desk_idx, dishMgr.getDisplayList());
        deskAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // A desk with units narrows the right lane to those units and remembers it in
                // selectedDesk; a desk with none shows the full list again.
                Dish dish = dishMgr.getDisplayList().get(position);
                if (dish.getUnionItemSize() > 0) {
                    rightAdapter.setNewData(dish.getUnionsByOrd());
                    selectedDesk = dish;
                } else {
                    rightAdapter.setNewData(dishMgr.buildDisplayList());
                    selectedDesk = null;
                }
            }
        });
        deskRecyclerView.setAdapter(deskAdapter);
    }

    /**
     * Asks how many portions of a union to send and sends whole units until the amount is used up,
     * in getUnions order, skipping any unit larger than what is left. For units of 2, 3 and 1 and
     * an entry of 4: 2 is sent (2 left), 3 is skipped, 1 is sent, so 3 go out. Entries above the
     * union total are capped to it; text that is not a number gives 0 and sends nothing.
     */
    public final void promptSplitUnionCount(KClient client, Dish dish) {
        final float totalQty = dish.getUnionItemQty();
        InputDialog enterDialog = new InputDialog(KdsMainActivity.this,
                dish.getName() + "x" + dish.getUnionItemQtyUnitStr() + " 配出几份？", "",
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object contents) {
                        float qtyEntered = KdsCenter.parseFloatOrZero((String) contents);
                        if (qtyEntered > totalQty)
                            qtyEntered = totalQty;
                        if (qtyEntered > 0) {
                            for (Dish dish1 : dish.getUnions()) {
                                if (dish1.getQty() <= qtyEntered) {
                                    qtyEntered -= dish1.getQty();
                                    // With takeoutRoute each unit goes to its own target client
                                    // when one is found, else to the client chosen here.
                                    if (KdsUtils.takeoutRoute) {
                                        KClient client1 = findTargetClient(dish1);
                                        sendToClient(client1 != null ? client1 : client, dish1);
                                    } else
                                        sendToClient(client, dish1);
                                }
                            }
                        }
                        // The card closes whether units were sent or the dialog was dismissed.
                        clientsCard.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void error(Object contents) {
                        clientsCard.setVisibility(View.INVISIBLE);
                    }
                });

        enterDialog.show();
    }

    /**
     * Runs on the main thread after sendPrintJob reports success; records where the dish went,
     * prints cook tickets, finishes the dish and reloads the lanes.
     */
    private void onSendSuccess(KClient client, Dish dish) {
        // For a select_send client that does not yet list this dish name, the name is taken off
        // every client and added to this one, so findTargetClient sends it here next time.
        if (!client.getSelect_dish().contains(dish.getName())
                && client.isSelect_send()) {
            for (KClient c : clients) {//移除部分发配菜品
                c.getSelect_dish().remove(dish.getName());
            }
            client.getSelect_dish().add(dish.getName());
        }
        // n keeps only the result of the last printDishTicket call, so for a union the toast shows the
        // last unit's count. fs 9 dishes never get the doing ticket here.
        int n = 0;
        if (dish.getUnionItemSize() > 0) {//合单
            for (Dish union : dish.getUnions()) {
                if (dishMgr.getMode() == PRE && doingPrint && union.getFs() != 9) {
                    n = KdsUtils.printDishTicket(KdsMainActivity.this, KdsUtils.PRINT_COOK, union);
                }
            }
        } else {
            if (dishMgr.getMode() == PRE && doingPrint && dish.getFs() != 9) {
                n = KdsUtils.printDishTicket(KdsMainActivity.this, KdsUtils.PRINT_COOK, dish);
            }
        }
        Toasty.info(KdsMainActivity.this, "送单：" + client.getName() + " 打印：" + n).show();
        // dst becomes the client IP before finishDish; initLeftLane's name tap checks dst for
        // emptiness.
        dish.setDst(client.getClientip());
        dishMgr.finishDish(dish);
        dishMgr.rebuildDoneView();
        dishMgr.buildDisplayList();

        // Zeroing the timestamp makes this RIGHT refresh reload at once instead of waiting out the
        // two-second window.
        lastRightRefreshMillis = 0;
        refreshLane(RIGHT);
        refreshLane(DONE);
        KdsCenter.uploadLog("201", sendLog + " 打印：" + n);
        sendLog = "";
    }

    /**
     * Picks a client for a dish, walking clients in order. Without takeoutRoute, the first
     * all_send client met makes it return null. With takeoutRoute, an all_send client whose name
     * contains "外卖" takes takeout dishes and one containing "堂食" takes the others; a non-matching
     * one sets unsetFound, after which select_dish matches are ignored and the result is null. A
     * select_dish match met before that wins. With no match and exactly one client, that client is
     * used; otherwise null, which makes callers open the manual picker.
     */
    private KClient findTargetClient(Dish dish) {
        boolean unsetFound = false;
        for (KClient client : clients) {
            if (client.isAll_send()) {
                if (!KdsUtils.takeoutRoute)
                    return null;
                if ((client.getName().contains("外卖") && dish.getIsTakout() == 1)
                        || (client.getName().contains("堂食") && dish.getIsTakout() == 0))
                    return client;
                unsetFound = true;
                continue;
            }
            if (!unsetFound && client.getSelect_dish().contains(dish.getName())) {
                return client;
            }
        }
        if (unsetFound)
            return null;
        if (clients.size() == 1)
            return clients.get(0);
        return null;
    }

    /**
     * Completes a dish found by a scanned id; pendingPosition -1 makes completeDish reload the
     * right lane instead of removing one card. If a chef dialog opens, completion waits for it,
     * but the rebuilds, lane refreshes and success toast below run at once.
     */
    public void completeDishByScan(Dish dish) {
        pendingPosition = -1;
        chooseChefThenComplete(dish);
        dishMgr.rebuildDoneView();
        dishMgr.getSortedDishes();
        dishMgr.buildDisplayList();
        refreshLane(LEFT);
        refreshLane(RIGHT);
        refreshLane(DONE);
        Toasty.success(KdsMainActivity.this, "[" + dish.getDesk() + "] " + dish.getName() + " x " + dish.getQtyUnit(), Toast.LENGTH_SHORT, true).show();
    }

    /**
     * With the "chef_done" preference on and a non-empty staff list, a dish other than fs 9 first
     * needs a chef; a dismissed dialog sends nothing and the dish stays where it was.
     */
    public final void sendToClient(KClient client, Dish dish) {
        if (appPrefs.getBoolean("chef_done", false) && dish.getFs() != 9) {
            if (DishMgr.staffList != null && DishMgr.staffList.size() != 0) {
                ChefSelectDialog chefDialog = new ChefSelectDialog();
                chefDialog.collectStaffs("[" + dish.getName() + "] 选择厨师", DishMgr.staffList, new ResultCallback() {
                    @Override
                    public void onSuccess(Object contents) {
                        chefStaff = (XjkData.Staff) contents;
                        dish.setChef(chefStaff.getName());
                        sendLog += ",选择厨师：" + chefStaff.getName();
                        sendPrintJob(client, dish);
                    }

                    @Override
                    public void error(Object contents) {
                    }
                });
                chefDialog.show(getSupportFragmentManager(), "DialogFragment");
                return;
            }
        }
        sendPrintJob(client, dish);
    }

    /**
     * Wires the switch, page buttons and menus; it reads leftSwitch and views set earlier in
     * onCreate, so it must run after them.
     */
    private void bindListener() {
        ((TextView) findViewById(R.id.title_clients)).setOnClickListener(view -> {
            clientsCard.setVisibility(View.INVISIBLE);
        });

        leftSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Checked shows the finished lane in the left slot; unchecked shows the waiting lane
            // again, except in PRE mode, where the left lane stays hidden.
            if (isChecked) {
                overRecyclerView.setVisibility(View.VISIBLE);
                leftRecyclerView.setVisibility(View.INVISIBLE);
                refreshLane(DONE);

                findViewById(R.id.textView_left).setBackgroundColor(Color.parseColor("#ff999999"));
            } else {
                overRecyclerView.setVisibility(View.INVISIBLE);
                if (dishMgr.getMode() == PRE) {
                    leftRecyclerView.setVisibility(View.GONE);
                } else {
                    leftRecyclerView.setVisibility(View.VISIBLE);
                    refreshLane(LEFT);
                }
                findViewById(R.id.textView_left).setBackgroundColor(Color.parseColor("#bbcccccc"));
            }
            updateBottomBar();
        });
        // Tapping the left title toggles the switch.
        findViewById(R.id.textView_left).setOnClickListener(v -> leftSwitch.performClick());
        findViewById(R.id.bottom_right1_text).setOnClickListener(v -> rightLayoutManager.prePage());
        findViewById(R.id.bottom_right3_text).setOnClickListener(v -> rightLayoutManager.nextPage());
        findViewById(R.id.textView_delay).setOnClickListener(v -> {
            DelaysDialog dialog = new DelaysDialog();
            dialog.setData(dishMgr.getHoldDishes(), new NoOpCallback(this));
            dialog.show(getSupportFragmentManager(), "DialogFragment");
        });

        // The left page buttons page whichever lane fills the left slot; the null checks cover
        // taps before rebuildLayout has made the managers.
        findViewById(R.id.bottom_left1_text).setOnClickListener(v -> {
            if (leftSwitch.isChecked() && overLayoutManager != null)
                overLayoutManager.prePage();
            else if (leftLayoutManager != null)
                leftLayoutManager.prePage();
        });
        findViewById(R.id.bottom_left3_text).setOnClickListener(v -> {
            if (leftSwitch.isChecked() && overLayoutManager != null)
                overLayoutManager.nextPage();
            else if (leftLayoutManager != null)
                leftLayoutManager.nextPage();
        });
        if (dishMgr.getPrinterType().equals("acw")) {
            initDeskList();
        }
        // counter is written from the follow callback and read by the ticker, which plays the sound
        // and resets it. Both are set through runOnUiThread, so the ticker's read and reset on the
        // main thread cannot lose a count written between them.
        FollowSyncThread.getInstance().startFollow(dishMgr, new ResultCallback() {
            @Override
            public void onSuccess(Object contents) {
                final int changes = (Integer) contents;
                runOnUiThread(() -> {
                    dishMgr.counter = changes;
                    dishMgr.setChanged(true);
                });
            }

            @Override
            public void error(Object contents) {
            }
        });
        // The power menu callback cycles right-lane columns through rebuildLayout(true); PRE mode
        // has a fixed layout and ignores it.
        findViewById(R.id.bt_switch_right).setOnClickListener((v) -> {
            KdsUtils.showPowerMenu(KdsMainActivity.this, findViewById(R.id.bt_switch_right),
                    contents -> {
                        if (dishMgr.getMode() != PRE)
                            rebuildLayout(true);
                    });
        });

        if (DishMgr.filterPaid)
            KdsUtils.togglePassPrint(this);
    }

    /**
     * Reloads one lane and rewrites its title count. LEFT acts only while the waiting lane is
     * visible and DONE only while the finished lane is, each at most once a second; RIGHT reloads
     * at most every two seconds. A call inside the window updates the title only: if the right
     * lane reloaded at 10.0 s, a call at 11.5 s only updates the count and one at 12.0 s reloads.
     * The hold label at the end is updated on every call.
     */
    public void refreshLane(Status status) {
        long tmpCurrent = System.currentTimeMillis();
        if (status == Status.LEFT && !leftSwitch.isChecked()) {
            // In PRE mode and in the three-column pickup layout the left title counts the finished
            // lane instead, and the waiting lane is not reloaded.
            if (dishMgr.getMode() == PRE) {
                ((TextView) findViewById(R.id.textView_left)).setText("已配(" + overAdapter.getItemCount() + ")");
            } else if (rightColumns < 3) {
                if (tmpCurrent - lastLeftRefreshMillis >= 1000) {
                    lastLeftRefreshMillis = tmpCurrent;
                    leftAdapter.notifyDataSetChanged();
                }
                ((TextView) findViewById(R.id.textView_left)).setText("等叫(" + leftAdapter.getItemCount() + ")");
            } else {
                ((TextView) findViewById(R.id.textView_left)).setText("完成(" + overAdapter.getItemCount() + ")");
            }
        } else if (status == Status.DONE && leftSwitch.isChecked()) {
            if (tmpCurrent - lastDoneRefreshMillis >= 1000) {
                lastDoneRefreshMillis = tmpCurrent;
                overAdapter.notifyDataSetChanged();
            }
            if (dishMgr.getMode() == PRE) {
                ((TextView) findViewById(R.id.textView_left)).setText("已配(" + overAdapter.getItemCount() + ")");
            } else {
                ((TextView) findViewById(R.id.textView_left)).setText("已完成(" + overAdapter.getItemCount() + ")");
            }
        } else if (status == Status.RIGHT) {
            if (tmpCurrent - lastRightRefreshMillis >= 2000) {
                lastRightRefreshMillis = tmpCurrent;
                rightAdapter.setNewData(dishMgr.buildDisplayList());
                // A reload shows the full display list, so a desk chosen in the desk column is
                // dropped.
                selectedDesk = null;
            }
            if (dishMgr.getMode() == PRE)
                ((TextView) findViewById(R.id.textView_right)).setText("配菜(" + rightAdapter.getItemCount() + ")");
            else
                ((TextView) findViewById(R.id.textView_right)).setText("制作(" + rightAdapter.getItemCount() + ")");
        }
        // Shown only while held dishes exist, with their count; tapping it opens DelaysDialog.
        if (dishMgr.getHoldDishes().size() > 0) {
            ((TextView) findViewById(R.id.textView_delay)).setText("暂缓" + dishMgr.getHoldDishes().size());
            ((TextView) findViewById(R.id.textView_delay)).setVisibility(View.VISIBLE);
        } else
            ((TextView) findViewById(R.id.textView_delay)).setVisibility(View.GONE);
    }

    /**
     * Writes page numbers under the right lane and the visible left lane, and shows previous and
     * next arrows only where they lead somewhere; disablePager blanks the numbers and hides every
     * arrow.
     */
    private void updateBottomBar() {
        if (disablePager) {
            ((TextView) findViewById(R.id.bottom_right2_text)).setText("");
            ((TextView) findViewById(R.id.bottom_right1_text)).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.bottom_right3_text)).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.bottom_left2_text)).setText("");
            ((TextView) findViewById(R.id.bottom_left1_text)).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.bottom_left3_text)).setVisibility(View.INVISIBLE);
            return;
        }
        String rightPage = (rightPageIndex + 1) + "/" + rightPageCount;
        ((TextView) findViewById(R.id.bottom_right2_text)).setText(rightPage);
        // Previous hides on the first page and next hides on or after the last, so index 0 of 0
        // pages shows "1/0" with both hidden, and index 1 of 3 shows "2/3" with both shown.
        if (rightPageIndex == 0) {
            ((TextView) findViewById(R.id.bottom_right1_text)).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) findViewById(R.id.bottom_right1_text)).setVisibility(View.VISIBLE);
        }
        if (rightPageCount <= (rightPageIndex + 1)) {
            ((TextView) findViewById(R.id.bottom_right3_text)).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) findViewById(R.id.bottom_right3_text)).setVisibility(View.VISIBLE);
        }

        if (leftSwitch.isChecked()) {
            String overPage = (overPageIndex + 1) + "/" + overPageCount;
            ((TextView) findViewById(R.id.bottom_left2_text)).setText(overPage);
            if (overPageIndex == 0) {
                ((TextView) findViewById(R.id.bottom_left1_text)).setVisibility(View.INVISIBLE);
            } else {
                ((TextView) findViewById(R.id.bottom_left1_text)).setVisibility(View.VISIBLE);
            }
            if (overPageCount <= (overPageIndex + 1)) {
                ((TextView) findViewById(R.id.bottom_left3_text)).setVisibility(View.INVISIBLE);
            } else {
                ((TextView) findViewById(R.id.bottom_left3_text)).setVisibility(View.VISIBLE);
            }
        } else {
            String leftPage = (leftPageIndex + 1) + "/" + leftPageCount;
            ((TextView) findViewById(R.id.bottom_left2_text)).setText(leftPage);
            if (leftPageIndex == 0) {
                ((TextView) findViewById(R.id.bottom_left1_text)).setVisibility(View.INVISIBLE);
            } else {
                ((TextView) findViewById(R.id.bottom_left1_text)).setVisibility(View.VISIBLE);
            }
            if (leftPageCount <= (leftPageIndex + 1)) {
                ((TextView) findViewById(R.id.bottom_left3_text)).setVisibility(View.INVISIBLE);
            } else {
                ((TextView) findViewById(R.id.bottom_left3_text)).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks a chef name, then a quantity, and applies that quantity to whole units as
     * promptSplitUnionCount does: a LEFT union starts cooking them, a RIGHT union copies the chef
     * onto each and completes it. The dialogs are chained with flatMap, so a quantity is asked
     * only after a chef is chosen; errors are ignored.
     */
    private void splitUnionByChef(Dish dish, Status status) {
        final float totalQty = dish.getUnionItemQty();
        KdsUtils.askChefName(this, "选择出品厨师", status != LEFT)
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap(new Function<String, io.reactivex.ObservableSource<Float>>() {
                    @Override
                    public io.reactivex.ObservableSource<Float> apply(String contents) throws Exception {
                        dish.setChef(contents);
                        return KdsUtils.askFloatInput(KdsMainActivity.this, dish.getName() + "x" + dish.getUnionItemQtyUnitStr() + "  选择出品数量");
                    }
                })
                .subscribe(new Observer<Float>() {
                    @Override
                    public void onNext(Float aFloat) {
                        float qty = aFloat;
                        if (qty > totalQty)
                            qty = totalQty;
                        // Nothing is rebuilt or refreshed unless the quantity is above 0.
                        if (qty > 0) {
                            for (Dish dish1 : dish.getUnions()) {
                                if (dish1.getQty() <= qty) {
                                    qty -= dish1.getQty();
                                    if (status == LEFT) {
                                        startCooking(dish1);
                                    } else {
                                        dish1.setChef(dish.getChef());
                                        completeDish(dish1);
                                    }
                                }
                            }
                            dishMgr.rebuildDoneView();
                            dishMgr.getSortedDishes();
                            dishMgr.buildDisplayList();
                            refreshLane(LEFT);
                            refreshLane(RIGHT);
                            refreshLane(DONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }

    /**
     * Opens the popup unit list for a dish and the lane it came from; a single dish is wrapped in
     * a one-item list so both cases share the same rows, click handling and "all" button. The
     * "all" button reads "全部制作" for LEFT and "全部完成" otherwise and acts through DoneClickListener
     * on the same list.
     */
    private void showUnionItemList(Dish dish, Status status) {
        if (dish.getUnionItemSize() > 1) {
            List<Dish> unions = dish.getUnionsOrderByTime();
            itemAdapter = new ItemAdapter(R.layout.kd_cook_item, unions);
            ((ItemAdapter) itemAdapter).setStatus(status);
            ((ItemAdapter) itemAdapter).setKdsMode(dishMgr.getMode());
            itemAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    // unions is the list the adapter shows, so the position maps straight to the
                    // unit.
                    Dish item = unions.get(position);
                    dispatchItem(dish, item, status);
                }
            });
            ((TextView) findViewById(R.id.title_clients)).setText(dish.getName() + " " + dish.getUnionItemSize() + "单");
            if (status == LEFT) {
                ((TextView) findViewById(R.id.button_clients_all)).setText("全部制作");
            } else {
                ((TextView) findViewById(R.id.button_clients_all)).setText("全部完成");
            }
            findViewById(R.id.button_clients_all).setOnClickListener(new DoneClickListener(this, unions, status));
        } else {
            List<Dish> unions = new ArrayList<>();
            unions.add(dish);
            itemAdapter = new ItemAdapter(R.layout.kd_cook_item, unions);
            ((ItemAdapter) itemAdapter).setStatus(status);
            ((ItemAdapter) itemAdapter).setKdsMode(dishMgr.getMode());
            itemAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    Dish item = unions.get(position);
                    dispatchItem(dish, item, status);
                }
            });
            ((TextView) findViewById(R.id.title_clients)).setText("" + dish.getName());
            ((TextView) findViewById(R.id.button_clients_all)).setText(status == LEFT ? "全部制作" : "全部完成");
            findViewById(R.id.button_clients_all).setOnClickListener(new DoneClickListener(this, unions, status));
        }
        clientsRecyclerView.setAdapter(itemAdapter);
        clientsCard.setVisibility(View.VISIBLE);
    }

    /**
     * Handles a tap on one unit in the popup; dish1 is the dish the popup was opened for and dish
     * the unit tapped. In PRE mode the card closes and the unit is completed (fs 9), sent to its
     * target client, or the client list opens for it.
     */
    private void dispatchItem(Dish dish1, Dish dish, Status status) {
        if (dishMgr.getMode() == PRE) {
            clientsCard.setVisibility(View.INVISIBLE);
            if (dish.getFs() == 9) {
                completeDish(dish);
                refreshLane(RIGHT);
                refreshLane(DONE);
                return;
            }
            KClient client = findTargetClient(dish);
            if (client != null)
                sendToClient(client, dish);
            else if (dish.getQty() > 0) {
                pendingClientDish = dish;
                clientsCard.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.title_clients)).setText(dish.getName() + " " + dish.getUnionItemSize() + "单");
                clientsRecyclerView.setAdapter(clientAdapter);
                clientAdapter.notifyDataSetChanged();
            } else
                clientsCard.setVisibility(View.INVISIBLE);
            return;
        }

        // Outside PRE mode a chef name is asked first; a LEFT unit then starts cooking without the
        // chef being stored, a RIGHT unit gets the chef and is completed.
        KdsUtils.askChefName(this, "选择出品厨师", status != LEFT)
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onNext(String chef) {
                        if (status == LEFT) {
                            startCooking(dish);
                        } else {
                            dish.setChef(chef);
                            completeDish(dish);
                        }
                        dishMgr.rebuildDoneView();
                        dishMgr.getSortedDishes();
                        dishMgr.buildDisplayList();
                        refreshLane(LEFT);
                        refreshLane(RIGHT);
                        refreshLane(DONE);

                        // The popup closes when the parent has nothing left for this lane, that is
                        // all units RIGHT after a LEFT action or all done; otherwise its rows
                        // redraw so finished units show disabled.
                        if (status == LEFT && dish1.isAllRight()) {
                            clientsCard.setVisibility(View.INVISIBLE);
                        } else if (dish1.isAllDone()) {
                            clientsCard.setVisibility(View.INVISIBLE);
                        } else
                            itemAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }

    /**
     * Sends a dish to a client station as JSON and calls onSendSuccess on the main thread once it
     * arrived. The dish, or each union unit, is set RIGHT with a doing time and uploaded before
     * sending, so a failed send leaves those changes in place. Network work runs on a new thread
     * and each UI change goes back through runOnUiThread.
     */
    private void sendPrintJob(KClient client, Dish dish) {
        SocketClient.getInstance().connect(client.getClientip(),
                9100,
                10);
        if (dish.getUnionItemSize() > 0) {
            // One JSON string per unit, built on this thread so the sending thread only reads
            // finished strings.
            String[] resultArray = new String[dish.getUnionItemSize()];

            for (int i = 0; i < dish.getUnionItemSize(); i++) {
                Dish union = dish.getUnions().get(i);
                union.setState(RIGHT);
                union.setDoing_time(System.currentTimeMillis());
                KdsCenter.uploadDish(union);
                // The JSON goes out with bFwd 0 and, when doingPrint is on, with isprint set to
                // PRINT_COOK. Both fields are put back right after serializing, so the local
                // union keeps its own values.
                int printflag = union.getIsprint();
                if (doingPrint == true) {
                    union.setIsprint(KdsUtils.PRINT_COOK);
                }
                int bfwd = union.getbFwd();
                union.setbFwd(0);
                resultArray[i] = new Gson().toJson(union);
                union.setbFwd(bfwd);
                union.setIsprint(printflag);
            }
            sendLog += ",U发送：" + client.getClientip();
            new Thread() {
                @Override
                public void run() {
                    boolean b = true;
                    // All units go over the connection opened above; the send counts as done only
                    // when every send returned true.
                    for (String resultString : resultArray) {
                        boolean boo = SocketClient.getInstance().send(resultString);
                        if (!boo)
                            b = false;
                    }
                    if (b) {
                        runOnUiThread(() -> onSendSuccess(client, dish));
                    } else {
                        runOnUiThread(() -> {
                            sendLog += ",I发送失败！";
                            Toast.makeText(KdsMainActivity.this, "送单失败，请检查网络！" + client.getClientip(), Toast.LENGTH_LONG).show();
                            KdsCenter.uploadLog("201", sendLog);
                            sendLog = "";
                        });
                    }
                }
            }.start();
        } else {
            dish.setState(RIGHT);
            dish.setDoing_time(System.currentTimeMillis());
            KdsCenter.uploadDish(dish);
            int printflag = dish.getIsprint();
            if (doingPrint == true) {
                dish.setIsprint(KdsUtils.PRINT_COOK);
            }
            int bfwd = dish.getbFwd();
            dish.setbFwd(0);
            String resultString = new Gson().toJson(dish);
            dish.setbFwd(bfwd);
            dish.setIsprint(printflag);
            sendLog += ",I发送：" + client.getClientip();
            new Thread() {
                @Override
                public void run() {
                    // A single dish uses sendAndRead with GBK encoding and up to three tries in
                    // all; a reply starting with "err" is a failure.
                    String result = SocketClient.getInstance().sendAndRead(client.getClientip(),
                            9100, resultString, "GBK", true);
                    if (result.startsWith("err")) {
                        //重试一次
                        result = SocketClient.getInstance().sendAndRead(client.getClientip(),
                                9100, resultString, "GBK", true);
                    }
                    if (result.startsWith("err")) {
                        //重试一次
                        result = SocketClient.getInstance().sendAndRead(client.getClientip(),
                                9100, resultString, "GBK", true);
                    }
                    if (result.startsWith("err")) {
                        errorMessage = "传送[" + client.getName() + "]失败";
                        String failure = result;
                        runOnUiThread(() -> {
                            sendLog += ",I发送失败！" + failure;
                            Toast.makeText(KdsMainActivity.this, "送单失败，请检查网络！" + client.getClientip(), Toast.LENGTH_LONG).show();
                            KdsCenter.uploadLog("201", sendLog);
                            sendLog = "";
                        });
                    } else {
                        runOnUiThread(() -> onSendSuccess(client, dish));
                    }
                }
            }.start();
        }
    }

    /**
     * Moves a waiting dish on. The ticket depends on the dish: fs 9 prints an over-dish ticket
     * when DishMgr prints all, or when printing is enabled and the quantity is negative; otherwise
     * doingPrint prints a cook ticket for the dish or for each union unit still LEFT. Then
     * dishMgr.completeDish runs, the right lane is forced to reload on its next refresh, and fs 9
     * dishes are also passed to printAndQueueDish.
     */
    public void startCooking(Dish dish) {
        if (dishMgr.isAllPrint() && dish.getFs() == 9) {
            dish.setBz(dish.getBz());
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, dish);
        } else if (dishMgr.isPrintEnabled() && dish.getFs() == 9 && dish.getQty() < 0) {
            dish.setBz(dish.getBz());
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, dish);
        } else if (doingPrint) {
            if (dish.getUnionItemSize() > 0) {
                for (Dish union : dish.getUnions()) {
                    if (union.getState() == LEFT) {
                        KdsUtils.printDishTicket(this, KdsUtils.PRINT_COOK, union);
                    }
                }
            } else {
                KdsUtils.printDishTicket(this, KdsUtils.PRINT_COOK, dish);
            }
        }
        dishMgr.completeDish(dish);
        lastRightRefreshMillis = 0;
        if (dish.getFs() == 9) {
            KdsUtils.printAndQueueDish(dish);
        }
    }

    /**
     * Hides system bars and runs rebuildLayout(false); the left and right layout managers are only
     * built when missing, so later resumes keep their pages.
     */
    @Override
    public void onResume() {
        super.onResume();
        KdsCenter.hideSystemUi(this);
        if (dishMgr == null)
            dishMgr = DishMgr.getInstance();
        rebuildLayout(false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Called from the close button; saves DishMgr state, logs the close with code "101" and stops
     * the follow thread, so new dishes stop arriving.
     */
    @Override
    public void finish() {
        super.finish();
        dishMgr.saveState();
        KdsCenter.uploadLog("101", "关闭 " + dishMgr.getMode());
        FollowSyncThread.getInstance().stopFollow();
    }

    /**
     * Stops the ticker and stores dishMgr.getLevel() under "SEQ" before logging the final dish
     * counts.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (intervalDisposable != null) {
            intervalDisposable.dispose();
        }
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putInt("SEQ", dishMgr.getLevel());
        editor.apply();
        KdsCenter.uploadLog("101", "KdsMain关闭：单据：" + dishMgr.getActiveDishes().size() + " 已完成："
                + dishMgr.getFinishedDishes().size());
    }

    /**
     * A successful result with data uploads its "info" extra under the print log tag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && resultCode == RESULT_OK)
            KdsCenter.uploadLog("打印", data.getStringExtra("info"));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Full-screen flags are set again whenever the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            // 沉浸式全屏，隐藏状态栏和导航栏
            decorView.setSystemUiVisibility(4871);
        }
    }

    /**
     * Treats key input as a barcode scanner: any key hides the popup card, Tab and Delete pass on,
     * digits from the top row or keypad are added on key-up and swallowed, and Enter on key-up
     * looks up the collected number. Other keys go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        clientsCard.setVisibility(View.INVISIBLE);
        if (event.getKeyCode() == KeyEvent.KEYCODE_TAB || event.getKeyCode() == KeyEvent.KEYCODE_DEL)
            return super.dispatchKeyEvent(event);
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                long orderId = 0;
                // With frontSn "SC" a 12-digit code uses its first 11 digits, so "123456789012"
                // looks up 12345678901; otherwise the whole text is parsed, and empty or bad input
                // gives 0 and is ignored.
                if (KdsCenter.frontSn.equals("SC") && barcodeInput.length() == 12)
                    orderId = KdsCenter.parseLongOrZero(barcodeInput.substring(0, 11));
                else
                    orderId = KdsCenter.parseLongOrZero(barcodeInput);
                if (orderId > 0) {
                    Dish dish = dishMgr.findActiveById(orderId);
                    // Only an active dish that is not done or invalid is handled; in PRE mode it
                    // is sent only when findTargetClient finds a client, without opening the
                    // picker.
                    if (dish != null && !dish.isDoneOrInvalid()) {
                        if (dishMgr.getMode() == PRE) {
                            KClient client = findTargetClient(dish);
                            if (client != null)
                                sendToClient(client, dish);
                        } else
                            completeDishByScan(dish);
                    }
                }
                barcodeInput = "";
            }
            // Enter is swallowed on key-down too, so only key-up acts and the key is not passed
            // on.
            return true;
        }

        if (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                barcodeInput += (event.getKeyCode() - KeyEvent.KEYCODE_0);
            }
            return true;
        }

        if (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                barcodeInput += (event.getKeyCode() - KeyEvent.KEYCODE_NUMPAD_0);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Sets the theme before super.onCreate so the layout inflates with it, then reads preferences,
     * picks the card layout, builds the three lanes, starts the ticker, loads clients and wires
     * listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean autoRight = appPrefs.getBoolean("auto_right", false);
        receivPrint = appPrefs.getBoolean("receiv_print", false);
        doingPrint = appPrefs.getBoolean("doing_print", false);
        donePrint = appPrefs.getBoolean("done_print", false);
        KdsUtils.takeoutRoute = appPrefs.getBoolean("takeout_print_divide", false);
        String voiceCount = appPrefs.getString("voice_out_count", "2");
        Objects.requireNonNull(voiceCount);
        voiceOutCount = KdsCenter.parseIntOrZero(voiceCount);
        unionDoneType = appPrefs.getString("union_done_type", KdsUtils.selectDeskMode);
        boolean speakFoodName = appPrefs.getBoolean("notify_foodname", false);
        String logLevel = appPrefs.getString("log_level", "");
        logLevelFull = logLevel.equals("full");

        if (autoRight) {
            autoRightSeconds = KdsCenter.parseIntOrZero(appPrefs.getString("time_auto_right", "0"));
        }
        disableDone = appPrefs.getBoolean("disable_done", false);
        disablePager = appPrefs.getBoolean("test_disable_pager", false);
        com.gcssloop.widget.PagerConfig.setShowLog(false);
        dishMgr = DishMgr.getInstance();
        // Brand and account values choose the card layout and count; other accounts keep the field
        // defaults.
        if (KdsCenter.brand.equals("CMM")) {
            itemLayoutRes = R.layout.kd_grid_item_cmm;
        } else if (KdsCenter.account.equals("9305267") || KdsCenter.account.equals("9304243")) {
            itemLayoutRes = R.layout.kd_grid_item_ps;
            columnCount = 9;
        } else if (KdsCenter.account.equals("58014311")) {
            itemLayoutRes = R.layout.kd_grid_item2;
            columnCount = 10;
        } else if (KdsCenter.account.equals("50061831")) {
            itemLayoutRes = R.layout.kd_grid_item_test;
            columnCount = 10;
        }

        networkText = ((TextView) findViewById(R.id.bt_network));
        networkText2 = ((TextView) findViewById(R.id.bt_network2));
        bottomRightTitle = ((TextView) findViewById(R.id.bottom_right_title));

        networkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errorMessage.isEmpty()) {
                    return;
                }
                Toasty.error(KdsMainActivity.this, errorMessage, Toast.LENGTH_LONG, true).show();
            }
        });
        networkText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errorMessage.isEmpty()) {
                    return;
                }
                Toasty.error(KdsMainActivity.this, errorMessage, Toast.LENGTH_LONG, true).show();
            }
        });
        // Each lane gets a PagerGridSnapHelper so swipes move page by page.
        leftRecyclerView = findViewById(R.id.recycler_view_left);

        PagerGridSnapHelper pageSnapHelper = new PagerGridSnapHelper();
        pageSnapHelper.attachToRecyclerView(leftRecyclerView);
        leftRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        initLeftLane();

        mainLayout = findViewById(R.id.cl_kds_main);
        rightRecyclerView = findViewById(R.id.recycler_view_right);
        PagerGridSnapHelper pagerGridSnapHelper = new PagerGridSnapHelper();
        pagerGridSnapHelper.attachToRecyclerView(rightRecyclerView);
        initRightLane();
        // Touching the right lane hides the popup card and returns false so scrolling and taps
        // still work.
        rightRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MotionEvent.obtain(event);
                clientsCard.setVisibility(View.INVISIBLE);

                return false;
            }
        });

        clientsCard = findViewById(R.id.layout_clients);

        bottomText = findViewById(R.id.bottom_text);
        bottomRightText = findViewById(R.id.bottom_right_text);

        overRecyclerView = findViewById(R.id.recycler_view_over);

        PagerGridSnapHelper overPagerGridSnapHelper = new PagerGridSnapHelper();
        overPagerGridSnapHelper.attachToRecyclerView(overRecyclerView);
        initOverLane();

        // One tick per second, delivered on the main thread. The second filter runs there too and
        // does light chores on ticks it drops: tick 2 rebuilds the layout, and a tick passes to
        // onNext only when its number ends in 1 (1, 11, 21...), KdsUtils.pendingSaveQueue has
        // items, or DishMgr is dirty. Because ticks are posted to the main thread, the first one
        // runs after onCreate returns, when leftSwitch and the listeners are set.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) throws Exception {
                        return true;
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) throws Exception {
                        if (aLong == 2) {
                            rebuildLayout(false);
                        } else {
                            // The chores below run only on ticks that do not pass, so a tick 12
                            // that passes because DishMgr is dirty skips its left refresh, and
                            // onNext then reloads both lanes instead.
                            if (aLong % 10 == 1 || !KdsUtils.pendingSaveQueue.isEmpty() || dishMgr.isDirty())
                                return true;
                            // On the 30-tick cycle, tick 12 refreshes the left lane and tick 16
                            // the right lane, so each lane reloads at least every 30 s when
                            // nothing else is happening; tick 20 releases the held dishes whose
                            // delay has passed.
                            if (aLong % 30 == 12) {
                                refreshLane(LEFT);
                            } else if (aLong % 30 == 16) {
                                refreshLane(RIGHT);
                            } else if (aLong % 30 == 20) {
                                pendingCount = dishMgr.checkDelayedDishes();
                            } else if (aLong % 30 == 10 && dishMgr.getPrinterType().equals("acw")) {
                                KdsUtils.checkNotifyDishes();
                            }
                        }
                        return false;
                    }
                })
                .subscribe(new Observer<Long>() {

                    @Override
                    public void onNext(Long aLong) {
                        // Only passed ticks reach here, so on a quiet screen the clock updates at
                        // ticks 1, 31, 61 and so on, about every 30 seconds, and more often when
                        // ticks pass for other reasons.
                        if (aLong % 3 == 1)
                            updateClock();
                        boolean isUpdated = dishMgr.isDirty();
                        // One queued dish is taken per tick; an fs 42 or 43 dish outside billing
                        // mode is marked DONE, and any other dish taken here gets no further
                        // handling.
                        Dish dish2 = KdsUtils.pendingSaveQueue.poll();
                        //自动完成退单
                        if (dish2 != null && (dish2.getFs() == 42 || dish2.getFs() == 43)
                                && !dishMgr.billingMode
                                && dishMgr.updateDishStatus(dish2, DONE)) {
                            dishMgr.rebuildDoneView();
                            isUpdated = true;
                        }
                        // counter is set by the follow thread. Sound plays once per batch, then
                        // counter is zeroed. An open done lane is switched back so new dishes can
                        // be seen, and one print-queue entry is either spoken or dropped.
                        if (dishMgr.counter > 0) {
                            try {
                                KdsCenter.playSound(dishMgr.counter, KdsCenter.sndState);
                                dishMgr.counter = 0;
                                isUpdated = true;
                                if (leftSwitch.isChecked())
                                    leftSwitch.performClick();
                                if (speakFoodName) {
                                    TtsManager.getInstance().speakQueue(dishMgr.getPrintQueue(), "1", 1);
                                } else
                                    dishMgr.getPrintQueue().poll();
                                isUpdated = true;
                            } catch (Exception e) {
                                Sentry.captureException(e);
                            }
                        } else {
                            // With no new dishes, each tick stops any ringtone still playing.
                            KdsCenter.stopRingtone();
                        }
                        // After any change the lists are rebuilt and both lanes refreshed; the
                        // throttle in refreshLane still limits how often they reload.
                        if (isUpdated) {
                            dishMgr.getSortedDishes();
                            dishMgr.buildDisplayList();
                            refreshLane(LEFT);
                            refreshLane(RIGHT);
                            if (deskAdapter != null) {
                                dishMgr.rebuildAllDeskView();
                                deskAdapter.setNewData(dishMgr.getDisplayList());
                            }
                        }
                        // receivPrint or filterPaid queues every unprinted dish; otherwise, with
                        // doingPrint and auto print, the dishes DishMgr reports as pending. Queued
                        // tickets are flushed every tick either way.
                        if (receivPrint || DishMgr.filterPaid) {
                            List<Dish> list = dishMgr.getUnprintedDishes();
                            for (Dish dish : list) {
                                KdsUtils.queueDishPrint(KdsMainActivity.this, KdsUtils.PRINT_COOK, dish);
                            }
                        } else if (doingPrint && dishMgr.isAutoPrint()) {
                            List<Dish> list = dishMgr.getPendingPrintDishes();
                            for (Dish dish : list) {
                                KdsUtils.queueDishPrint(KdsMainActivity.this, KdsUtils.PRINT_COOK, dish);
                            }
                        }
                        KdsUtils.flushPendingPrint(KdsMainActivity.this, KdsUtils.PRINT_COOK);

                        // Takes dishes from notifyQueue until one yields page text, so at most one
                        // notice per tick and none while speech plays. A dish for which
                        // addActiveDish returns false is skipped and the next one taken; an empty
                        // queue resets lastVoiceText. Text equal to lastVoiceText still ends the
                        // loop but is neither spoken nor shown.
                        String voiceContent = "";
                        while (!printing && voiceContent != null && voiceContent.isEmpty()) {
                            Dish dish = KdsUtils.notifyQueue.poll();
                            if (dish == null) {
                                lastVoiceText = "";
                                break;
                            }
                            if (KdsUtils.addActiveDish(dish)) {
                                voiceContent = KdsUtils.buildDishPage(dish);
                            }
                            if (voiceContent != null && !voiceContent.equals("") && !voiceContent.equals(lastVoiceText)) {
                                if (voiceOutCount > 0) {
                                    printing = true;
                                    TtsManager.getInstance().speak(voiceContent, "2", voiceOutCount, new ResultCallback() {
                                        @Override
                                        public void onSuccess(Object contents) {
                                            printing = false;
                                        }

                                        @Override
                                        public void error(Object contents) {
                                            printing = false;
                                        }
                                    });
                                }
                                lastVoiceText = voiceContent;
                                Toasty.warning(KdsMainActivity.this, "[" + dish.getDesk() + "]  " + voiceContent, Toast.LENGTH_LONG, true).show();
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    // An error ends the interval, so no ticks run after it; only a log line is
                    // written.
                    @Override
                    public void onError(Throwable e) {
                        SentryLogcatAdapter.e("KdsMainActivity", "Interval : Error:" + e.getMessage());
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        intervalDisposable = d;
                    }
                });
        // getClients may return null, leaving the list empty; clients with neither flag are not
        // added.
        List<KClient> clientList = KdsCenter.getClients();
        KdsCenter.refreshSelectedDishes();
        if (clientList != null) {
            for (KClient client : clientList) {
                if (client.isSelect_send()) {
                    clients.add(client);
                } else if (client.isAll_send()) {
                    clients.add(client);
                }
            }
        }
        clientsRecyclerView = findViewById(R.id.recycler_view_clients);
        clientsRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
        clientsRecyclerView.addItemDecoration(new DividerItemDecoration(this, GridLayoutManager.VERTICAL));
        clientAdapter = new ClientAdapter(R.layout.kd_cook_item, clients);
        clientAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // pendingClientDish is set before this list is shown; a union of several asks how
                // many to send and leaves closing the card to that dialog.
                KClient client = clients.get(position);
                sendLog += ",选择设备：" + client.getName();
                Dish dish1 = pendingClientDish;

                if (dish1.getUnionItemSize() > 1) {
                    promptSplitUnionCount(client, dish1);
                } else {
                    sendToClient(client, dish1);
                    clientsCard.setVisibility(View.INVISIBLE);
                }
            }
        });
        clientsCard.setVisibility(View.INVISIBLE);
        // In PRE mode the popup has no "all" button; in other modes the done-print button is
        // hidden instead.
        if (dishMgr.getMode() == PRE)
            ((TextView) findViewById(R.id.button_clients_all)).setVisibility(View.GONE);
        else
            findViewById(R.id.button_clients_done_print).setVisibility(View.GONE);
        // Close stops the ringtone, saves config and finishes the activity.
        findViewById(R.id.bt_close).setOnClickListener((v -> {
            KdsCenter.stopRingtone();
            KdsCenter.saveConfig(null);
            finish();
        }));

        // leftSwitch must be set before bindListener, which attaches its listener.
        leftSwitch = (Switch) findViewById(R.id.switch_left);
        bindListener();

        KdsCenter.uploadLog("100", "接单界面:" + dishMgr.getMode());
    }

    /**
     * Applies the column count, sizes the lanes and attaches layout managers; spanChange true
     * advances the column count and rebuilds the left and right managers.
     */
    public final void rebuildLayout(boolean spanChange) {
        rightColumns = appPrefs.getInt("kds_right_col", 2);
        // Without item animators, notify calls redraw at once without animation.
        leftRecyclerView.setItemAnimator(null);
        rightRecyclerView.setItemAnimator(null);
        //预订单配菜
        if (dishMgr.getMode() == PRE) {
            leftRecyclerView.setVisibility(View.GONE);
            rightColumns = 3;
            overLayoutManager = new PagerGridLayoutManager(columnCount, 1, PagerGridLayoutManager.HORIZONTAL);
        } else {
            // Columns cycle 1 → 2 → 3 → 1 and the new value is saved.
            if (spanChange) {
                if (rightColumns == 1) {
                    rightColumns = 2;
                } else if (rightColumns == 2) {
                    rightColumns = 3;
                } else {
                    rightColumns = 1;
                }
                SharedPreferences.Editor editor = appPrefs.edit();
                editor.putInt("kds_right_col", rightColumns);
                editor.apply();
            }
            // Right lane width is a third of (screen − 18) per column, for example 1920 px and 2
            // columns give 634 × 2 = 1268. With the desk column it is a third of what remains
            // after round(70 × scale), so scale 1.5 gives 605 × 2 = 1210, and the desk column gets
            // 105 px.
            int p23 = ((KdsCenter.screenWidth - 18) / 3) * rightColumns;
            if (deskRecyclerView != null) {
                p23 = rightColumns * ((KdsCenter.screenWidth - Math.round(KdsCenter.scale * 70.0F)) / 3);
                ViewGroup.LayoutParams lp = deskRecyclerView.getLayoutParams();
                lp.width = Math.round(KdsCenter.scale * 70.0F);
                deskRecyclerView.setLayoutParams(lp);
            }

            ViewGroup.LayoutParams lp = rightRecyclerView.getLayoutParams();
            lp.width = p23;
            rightRecyclerView.setLayoutParams(lp);

            // Below three columns the bottom title matches the lane width and pickup mode is off;
            // three columns turn pickup mode on.
            if (rightColumns < 3) {
                bottomRightTitle = findViewById(R.id.bottom_right_title);
                lp = bottomRightTitle.getLayoutParams();
                lp.width = p23;
                bottomRightTitle.setLayoutParams(lp);

                dishMgr.setPickupMode(false);
            } else {
                dishMgr.setPickupMode(true);
            }
            if (rightColumns == 1) {
                overLayoutManager = new PagerGridLayoutManager(columnCount, 2, PagerGridLayoutManager.HORIZONTAL);
            } else {
                overLayoutManager = new PagerGridLayoutManager(columnCount, 1, PagerGridLayoutManager.HORIZONTAL);
            }
        }

        // The finished lane's manager is rebuilt on every call; the left and right managers below
        // are rebuilt only when missing or on a span change.
        overRecyclerView.setLayoutManager(overLayoutManager);
        overLayoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSelect(int pageIndex) {
                overPageIndex = pageIndex;
                updateBottomBar();
            }

            @Override
            public void onPageSizeChanged(int pageCount) {
                overPageCount = pageCount;
                updateBottomBar();
            }
        });
        overRecyclerView.setAdapter(overAdapter);

        if (spanChange || leftLayoutManager == null) {
            if (rightColumns == 1) {
                leftLayoutManager = new PagerGridLayoutManager(columnCount, 2, PagerGridLayoutManager.HORIZONTAL);
            } else {
                leftLayoutManager = new PagerGridLayoutManager(columnCount, 1, PagerGridLayoutManager.HORIZONTAL);
            }
            if (disablePager) {
                GridLayoutManager leftLayoutManager0 = new GridLayoutManager(this, columnCount, RecyclerView.HORIZONTAL, false);
                leftRecyclerView.setLayoutManager(leftLayoutManager0);
            } else {
                leftRecyclerView.setLayoutManager(leftLayoutManager);
            }
            leftLayoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
                @Override
                public void onPageSelect(int pageIndex) {
                    leftPageIndex = pageIndex;

                    updateBottomBar();
                }

                @Override
                public void onPageSizeChanged(int pageCount) {
                    leftPageCount = pageCount;

                    updateBottomBar();
                }
            });
            leftRecyclerView.setAdapter(leftAdapter);
        }
        if (spanChange || rightLayoutManager == null) {
            rightLayoutManager = new PagerGridLayoutManager(columnCount, rightColumns, PagerGridLayoutManager.HORIZONTAL);
            if (disablePager) {
                GridLayoutManager rightLayoutManager0 = new GridLayoutManager(this, columnCount, RecyclerView.HORIZONTAL, false);
                rightRecyclerView.setLayoutManager(rightLayoutManager0);
            } else {
                rightRecyclerView.setLayoutManager(rightLayoutManager);
            }
            rightLayoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
                @Override
                public void onPageSelect(int pageIndex) {
                    rightPageIndex = pageIndex;

                    updateBottomBar();
                }

                @Override
                public void onPageSizeChanged(int pageCount) {
                    rightPageCount = pageCount;

                    updateBottomBar();
                }
            });
            // In three-column layout the display list is rebuilt before the adapter is attached.
            if (rightColumns == 3)
                dishMgr.buildDisplayList();
            rightRecyclerView.setAdapter(rightAdapter);
        }

        refreshLane(LEFT);
        refreshLane(RIGHT);
        // One column uses the second network label; other layouts use the first.
        if (rightColumns == 1) {
            networkText.setVisibility(View.GONE);
            networkText2.setVisibility(View.VISIBLE);
        } else {
            networkText.setVisibility(View.VISIBLE);
            networkText2.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for a chef when "chef_done" is on and staff exist, then completes; a dish already DONE
     * is ignored, and fs 9 dishes skip the chef step.
     */
    private void chooseChefThenComplete(final Dish dish) {
        if (dish.getState() == DONE)
            return;
        if (appPrefs.getBoolean("chef_done", false) && dish.getFs() != 9) {
            if (DishMgr.staffList != null && DishMgr.staffList.size() != 0) {
                ChefSelectDialog chefDialog = new ChefSelectDialog();
                chefDialog.collectStaffs("[" + dish.getName() + "] 选择厨师", DishMgr.staffList, new ResultCallback() {
                    @Override
                    public void onSuccess(Object contents) {
                        chefStaff = (XjkData.Staff) contents;
                        dish.setChef(chefStaff.getName());
                        completeDish(dish);
                    }

                    @Override
                    public void error(Object contents) {
                        // Cancelling clears pendingPosition so a later completion will not remove
                        // a card at a stale position.
                        pendingPosition = -1;
                    }
                });
                chefDialog.show(getSupportFragmentManager(), "DialogFragment");
                return;
            }
        }
        completeDish(dish);
    }

    /**
     * The done ticket goes to non-fs 9 dishes when donePrint is on. fs 9 dishes follow the
     * return-ticket rules of startCooking, and printCookAlso adds a doing ticket only in the
     * negative-quantity branch.
     */
    public final void completeDish(Dish dish) {
        if (donePrint && dish.getFs() != 9) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_DONE, dish);
        } else if (dish.getFs() == 9 && dishMgr.isAllPrint()) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, dish);
        } else if (dish.getFs() == 9 && dishMgr.isPrintEnabled() && dish.getQty() < 0) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, dish);
            if (KdsUtils.printCookAlso)
                KdsUtils.printDishTicket(this, KdsUtils.PRINT_COOK, dish);
        }
        // finishDish and then printAndQueueDish run for every dish, whatever was printed above.
        dishMgr.finishDish(dish);
        KdsUtils.printAndQueueDish(dish);
        lastRightRefreshMillis = 0;
        // When the tapped card's position is known it is removed alone, and the timestamp is set
        // to now so RIGHT reloads in the next two seconds are skipped; otherwise the zeroed
        // timestamp makes refreshLane reload at once.
        if (pendingPosition >= 0) {
            rightAdapter.notifyItemRemoved(pendingPosition);
            lastRightRefreshMillis = System.currentTimeMillis();
            pendingPosition = -1;
        } else
            refreshLane(RIGHT);
        // With the "device_ca_ta_call" preference on, the dish goes out to client stations through
        // sendDishToClients and the finished lane refreshes.
        if (appPrefs.getBoolean("device_ca_ta_call", false)) {//叫号
            KdsCenter.sendDishToClients(dish, 5006, false);
            refreshLane(DONE);
        }
    }
}
