package com.jaltavio.kds2;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.kds2.holder.ButtonViewHolder;
import com.jaltavio.kds2.vo.DeskInfo;
import com.jaltavio.kds2.vo.DeskSection;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.FoodSection;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.ConstraintBuilder;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.skydoves.powerspinner.PowerSpinnerView;

import es.dmoral.toasty.Toasty;
import io.reactivex.disposables.b_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class KdsDishTvActivity extends BaseActivity {

	public static String TAG = "KdsDishTvActivity";

	public RecyclerView foodRecycler;
	public RecyclerView dishListRecycler;
	public RecyclerView notifyHistoryRecycler;
	public RecyclerView billRecycler;

	public PagerGridLayoutManager itemPagerLayout;
	public ConstraintBuilder deskHelper;
	public ConstraintLayout billTvLayout;
	public RecyclerView deskRecycler;

	public BaseQuickAdapter foodAdapter, billAdapter, deskAdapter, tvAdapter, foodsAdapter, tkAdapter;

	public float inputQty = 0;

	public int billColumns = 5;
	public int columnCount2 = 6, firstTimeoutMinutes, intervalTimeoutMinutes;

	public final List<Dish> dishList = new ArrayList<>();
	public List<Dish> allDishes2 = new ArrayList<>();

	public List<String> deskNames = new ArrayList<>();
	public List<DeskSection> deskSections = new ArrayList<>();
	public XjkData.Staff currentStaff;
	public RelativeLayout deskPopupLayout, bottomLayout;
	public PowerSpinnerView deskSpinner2;

	public RelativeLayout billItemsLayout;
	public String currentDesk;
	public Dish currentDish;

	public ArrayList<Dish> deliveryDishes = new ArrayList<>();

	public int billPageIndex = 0, billPageCount = 0, billPageCount2 = 0, billPageIndex2 = 0;
	public int rightPageIndex = 0, rightPageCount = 0;

	public int currentPageIndex = 0;
	public int deskPageCount = 0;

	public static enum ViewType {
		LAST, HIDE, ALL, CURR, TAKE, DONE, DESK
	}

	public static enum LeftViewType {
		LAST, HIDE, DESK, BILL, FOOD, TV, DELIVERY, FULL_NOTIFY
	}

	public ViewType currentViewType = ViewType.LAST;
	public b_2 itemsDisposable = null;

	public final int dishItemWidth = Math.round(360 * KdsCenter.scale);
	public final int dishItemHeight = Math.round(300 * KdsCenter.scale);
	public boolean autoRefresh = false;
	public boolean hasPendingOrder = false;
	public List<FoodSection> foodSections = new ArrayList<>();

	public int deskItemLayout = R.layout.kd_bill_deskitem;
	public String colorScheme;
	public String currentFilter = KdsUtils.selectDeskMode;

	public boolean autoRefresh2 = true;
	public boolean autoReturn = false;

	public final void sortAndShowFoods() {
		setupLeftLayoutManager();

		// The list is cleared before refilling so that repeated calls do not duplicate entries.
		// Only pending dishes with a positive quantity are shown.
		allDishes2.clear();
		List<Dish> pendingDishes = dishManager.getPendingDishes();
		for (Dish pendingDish : pendingDishes) {
			if (pendingDish.getQty() > 0) {
				allDishes2.add(pendingDish);
			}
		}

		// 状态 1 排最后，状态 4 排最前，其余按开始时间
		Collections.sort(allDishes2, new Comparator<Dish>() {
			@Override
			public int compare(Dish o1, Dish o2) {
				if (o1.getFs() == o2.getFs()) {
					return (int) (o1.getTime_start() - o2.getTime_start());
				}
				if (o1.getFs() == 1) {
					return 1;
				}
				if (o2.getFs() == 1) {
					return -1;
				}
				if (o1.getFs() == 4) {
					return -1;
				}
				if (o2.getFs() == 4) {
					return 1;
				}
				return (int) (o1.getTime_start() - o2.getTime_start());
			}
		});

		foodsAdapter = new FoodsAdapter(R.layout.kd_merge_item, allDishes2);
		foodsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view2, int pos) {
				Dish selected = (Dish) getAllDishes(KdsDishTvActivity.this).get(pos);
				KdsDishTvActivity.getTag();
				selected.getName();

				// The right list is rebuilt from the selected dish's unions by order. It then gets
				// every done dish with the same name and unit, so earlier servings of that dish
				// appear too.
				getRightDishes(KdsDishTvActivity.this).clear();
				getRightDishes(KdsDishTvActivity.this).addAll(selected.getUnionsByOrd());
				List<Dish> doneDishes = dishManager.getFinishedDishes();
				for (Dish doneDish : doneDishes) {
					if (doneDish.getName().equals(selected.getName()) && doneDish.getUnit().equals(selected.getUnit())) {
						getRightDishes(KdsDishTvActivity.this).add(doneDish);
					}
				}
				setViewType(KdsDishTvActivity.this, ViewType.DESK);
				getTakeAdapter(KdsDishTvActivity.this).notifyDataSetChanged();

				setSelectedDish(KdsDishTvActivity.this, selected);
				// This shows the done count over the union size, for example "name  数量:2/5".
				getRightCountText(KdsDishTvActivity.this).setText(selected.getName() + "  数量:" + selected.getDoneCount() + "/" + selected.getUnionItemSize());
				showItemsPopup(view2, selected, null);
			}

		});

		foodRecycler.setAdapter(foodsAdapter);
	}

	/**
	 * 初始化叫号通知列表：单列 GridLayoutManager + NotifyAdapter，白色背景。
	 */
	public final void setupNotifyRecycler() {
		RecyclerView.LayoutManager dishLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
		dishListRecycler.setLayoutManager(dishLayoutManager);

		foodAdapter = new KdsUtils.NotifyAdapter(R.layout.kd_notify_item_tv, KdsUtils.activeDishes);

		dishListRecycler.setAdapter(foodAdapter);
		if (notifyHistoryRecycler != null) notifyHistoryRecycler.setVisibility(View.GONE);
		dishListRecycler.setBackgroundColor(Color.WHITE);
	}

	public void showDishPopup(final View v, final Dish dish) {
		int[] location = new int[2];
		v.getLocationInWindow(location);

		String name = dish.getName();

		deskHelper = new ConstraintBuilder(billTvLayout);
		ConstraintBuilder.ConstraintChain chain = deskHelper.startChain();
		// If the popup would run past the bottom edge, it is pinned so its bottom meets the screen
		// edge. For example, with a screen height of 1080, an item height of 300 and a y of 900,
		// the top margin becomes 780.
		if ((location[1] + dishItemHeight) > KdsCenter.screenHeight) {
			chain.setTopMargin(R.id.layout_num, KdsCenter.screenHeight - dishItemHeight);
		} else {
			chain.setTopMargin(R.id.layout_num, location[1]);
		}

		// If the popup does not fit to the right of the item, it goes to the item's left. For
		// example, with a screen width of 1920, x 1700, a view width of 200 and a popup width of
		// 360, the end margin becomes 1340. Otherwise the popup overlaps the item's right edge by
		// 6 px.
		if ((location[0] + v.getWidth() + dishItemWidth) > KdsCenter.screenWidth) {
			chain.setEndMargin(R.id.layout_num, location[0] - dishItemWidth);
		} else {
			chain.setEndMargin(R.id.layout_num, location[0] + v.getWidth() - 6);
		}

		chain.apply();

		// Details open only for a positive quantity while itemsDisposable is null. In every other
		// case all popups are closed instead.
		if (dish.getQty() > 0 && itemsDisposable == null) {
			// The entered quantity restarts at zero for each popup.
			inputQty = 0;
			refreshPageButtons(dish.getQty());
			bottomLayout.setVisibility(View.VISIBLE);
			deskPopupLayout.setVisibility(View.INVISIBLE);
			showDishDetail(dish, null);
		} else {
			hidePopups();
		}
	}

	/**
	 * 初始化右侧列表：非 "ys" 类型时用 PagerGridLayoutManager 分页显示 DishTvAdapter，
	 * 否则显示按桌台分组的 DeskTVSectionAdapter。
	 */
	public final void initDishRecycler() {
		// Printer type "ys" switches the right side to the desk-section layout. getPrinterType
		// must not return null here.
		if (!dishManager.getPrinterType().equals("ys")) {
			itemPagerLayout = new PagerGridLayoutManager(12, columnCount2, 1, 0);
			itemPagerLayout.y(new PagerGridLayoutManager.b_2() {
				@Override
				public void a(int totalPageCount) {
					setRightPageRow(KdsDishTvActivity.this, totalPageCount);
					refreshTotalText(KdsDishTvActivity.this);
				}

				@Override
				public void b(int pageCount) {
					setRightPageCol(KdsDishTvActivity.this, pageCount);
					refreshTotalText(KdsDishTvActivity.this);
				}
			});
			deskRecycler.setLayoutManager(itemPagerLayout);
			deskRecycler.setHasFixedSize(true);
			// Sections are built before the adapter is created, so the first bind shows current
			// data.
			buildFoodSections();
			tvAdapter = new DishTvAdapter(R.layout.kd_dish_tv_item, R.layout.kd_dish_tv_item_head,foodSections);

			deskRecycler.setAdapter(tvAdapter);

		} else {
			deskSections.size();

			// The notify list is set up only when autoRefresh is on.
			if (autoRefresh) {
				setupNotifyRecycler();
			}
			//ys
			setupRightLayoutManager();
			tvAdapter = new DeskTVSectionAdapter(R.layout.kd_desk_item2, R.layout.kd_desk_item_head, deskSections);
			tvAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, int pos) {
					boolean isHeader = ((DeskSection) getDesks(KdsDishTvActivity.this).get(pos)).isHeader;
				}

			});

			tvAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
				@Override
				public void onItemChildClick(BaseQuickAdapter adapter, View view, int pos) {
					boolean isHeader = ((DeskSection) getDesks(KdsDishTvActivity.this).get(pos)).isHeader;
				}

			});
			deskRecycler.setAdapter(tvAdapter);
		}

	}

	/**
	 * 绑定单个菜品项（DishItem）的 UI：
	 * 根据 Dish 状态显示不同颜色和超时标记，并更新桌台延时状态。
	 */
	public final void bindDishItem(final ButtonViewHolder holder, Dish item, int position) {
		holder.setText(R.id.jd_item_dishStateTv, dishManager.getStatusLabel(item));
		int itemColor = KdsUtils.getDishColorRes(item, colorScheme);
		holder.setTextColor(R.id.jd_item_desknameTv, getResources().getColor(KdsUtils.textColorRes));
		holder.setTextColor(R.id.jd_item_dishStateTv, getResources().getColor(itemColor));
		holder.setViewBackground(R.id.jd_item_desknameTv, getResources().getColor(itemColor));
		holder.setTextColor(R.id.jd_item_peopleTv, getResources().getColor(KdsUtils.textColorRes));
		holder.setTextColor(R.id.jd_item_progressTv, getResources().getColor(KdsUtils.textColorRes));

		int timeColor;
		int fs = item.getFs();
		if (fs == -1) {
			holder.setGone(R.id.jd_item_timeTv, false);
			holder.setGone(R.id.jd_item_peopleTv, false);
		} else {
			holder.setGone(R.id.jd_item_timeTv, true);
			holder.setGone(R.id.jd_item_peopleTv, true);
		}
		// A person value of "0" or "" shows a blank; any other value gets "人", for example "4人".
		// getPerson must not be null.
		if (!item.getPerson().equals("0") && !item.getPerson().equals("")) {
			holder.setText(R.id.jd_item_peopleTv, item.getPerson() + "人");
		} else {
			holder.setText(R.id.jd_item_peopleTv, "");
		}

		holder.setText(R.id.jd_item_timeTv, item.getDurationTime());
		// Branch order matters. A dish whose unions are all done shows green with no timer. Other
		// states apart from 0 and 7 reset the desk delay to NORMAL. Only states 0 and 7 reach the
		// timeout checks.
		if (item.getUnionItemSize() > 0 && item.getDoneCount() >= item.getUnionItemSize()) {
			holder.setText(R.id.jd_item_timeTv, "");
			timeColor = R.color.md_green_A700;
			holder.setGone(R.id.jd_item_timeout, false);
		} else if (fs == 1) {
			timeColor = R.color.transparent;
			holder.setGone(R.id.jd_item_timeout, false);
			updateDelayStatus(item.getDesk(), item.getBillid(), DeskInfo.DelayStatus.NORMAL);
		} else if (fs != 0 && fs != 7) {
			timeColor = R.color.transparent;
			holder.setGone(R.id.jd_item_timeout, false);
			updateDelayStatus(item.getDesk(), item.getBillid(), DeskInfo.DelayStatus.NORMAL);
		} else if (item.getUnionItemSize() > 0 && item.getDoneCount() == 0 && item.getDuration() > firstTimeoutMinutes && firstTimeoutMinutes > 0 && firstTimeoutMinutes < 99) {
			timeColor = R.color.red;
			holder.setGone(R.id.jd_item_timeout, true);
			holder.setImageResource(R.id.jd_item_timeout, R.drawable.timeout1);
			updateDelayStatus(item.getDesk(), item.getBillid(), DeskInfo.DelayStatus.TIMEOUT_FIRST);
		} else if (item.getDoneCount() > 0 && item.getDurationDone() > intervalTimeoutMinutes && firstTimeoutMinutes > 0 && intervalTimeoutMinutes > 0 && intervalTimeoutMinutes < 99) {
			timeColor = R.color.light_purple;
			holder.setGone(R.id.jd_item_timeout, true);
			holder.setImageResource(R.id.jd_item_timeout, R.drawable.timeout2);
			updateDelayStatus(item.getDesk(), item.getBillid(), DeskInfo.DelayStatus.TIMEOUT_INTERVAL);
		} else {
			timeColor = R.color.md_green_A700;
			holder.setGone(R.id.jd_item_timeout, false);
		}

		// Schemes color1 and color2 override the time text colour. Only other schemes paint
		// timeColor as the background. color1 also shows the person count without "人". colorScheme
		// must not be null.
		if (colorScheme.equals("color1")) {
			holder.setTextColor(R.id.jd_item_timeTv, getResources().getColor(KdsUtils.textColorRes));
			holder.setTextColor(R.id.jd_item_dishStateTv, Color.GRAY);
			if (!item.getPerson().equals("0") && !item.getPerson().equals("")) {
				holder.setText(R.id.jd_item_peopleTv, item.getPerson());
			} else {
				holder.setText(R.id.jd_item_peopleTv, "");
			}
		} else if (colorScheme.equals("color2")) {
			holder.setTextColor(R.id.jd_item_timeTv, Color.DKGRAY);
		} else {
			holder.setBackgroundColor(R.id.jd_item_timeTv, getResources().getColor(timeColor));
		}
	}

	/**
	 * 出菜：更新数量，按配置打印，分发菜品并提示，必要时刷新视图。
	 */
	public final void printDish(Dish dish, float inputQty) {
		// The state is read before serveQty, so dispatch can send the state as it was before
		// serving.
		int lastFs = dish.getFs();
		Dish putDish = dishManager.serveQty(dish, inputQty);
		// With printType12, every state except 9 prints a DONE ticket. State 9 prints an over-dish
		// ticket when all-print is set, or when printing is enabled and the quantity is negative.
		// In that last case a cook ticket is also printed if printCookAlso is set.
		if (printType12 && dish.getFs() != 9) {
			KdsUtils.printDishTicket(this, KdsUtils.PRINT_DONE, putDish);
		} else {
			if (dish.getFs() == 9 && dishManager.isAllPrint()) {
				KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, putDish);
			} else if (dish.getFs() == 9 && dishManager.isPrintEnabled() && dish.getQty() < 0) {
				KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, putDish);
				if (KdsUtils.printCookAlso) KdsUtils.printDishTicket(this, KdsUtils.PRINT_COOK, dish);
			}
		}

		int putTotal = putDish.getFs();
		// 分发时使用出菜前的状态，分发失败则恢复
		putDish.setFs(lastFs);

		boolean isOk = PrintRouter.getInstance().dispatchDish(this, putDish);
		if (!isOk) {
			putDish.setFs(putTotal);
			KdsUtils.printAndQueueDish(putDish);
		}
		// No toast is shown for state 9.
		if(dish.getFs()!=9)Toasty.Q(this, "[" + dish.getDesk() + "]" + "  " + dish.getName() + " x " + putDish.getQtyUnit() + " " + putDish.getRemainQtyUnit(), 0, true).show();

		// With autoReturn on, the done view and lists are not rebuilt here.
		if(!autoReturn) {
			dishManager.rebuildDoneView();
			refreshDishList(ViewType.LAST);
			applyLeftViewType(LeftViewType.LAST);
		}
	}

	/**
	 * Each desk dish that is not all done adds a header, followed by its unions in LEFT or RIGHT
	 * state. A header can end up with no items.
	 */
	public void buildFoodSections() {
		foodSections.clear();
		List<Dish> unfinished = dishManager.sortDisplayList();
		for (int indx = 0; indx < unfinished.size(); indx++) {
			Dish dish = unfinished.get(indx);
			if (dish.isAllDone()) continue;
			FoodSection headSection = new FoodSection(true, dish.getDesk());
			foodSections.add(headSection);

			for (Dish item : dish.getUnions()) {
				if ((item.getState() == Dish.Status.LEFT || item.getState() == Dish.Status.RIGHT)) {
					foodSections.add(new FoodSection(item));
				}
			}

		}
	}

	public final void hideDeskColorLegend() {
		((TextView) findViewById(R.id.bottom_deskcolor_opened)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.bottom_deskcolor_wait)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.bottom_deskcolor_rise)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.bottom_deskcolor_hurry)).setVisibility(View.INVISIBLE);
		findViewById(R.id.bottom_deskcolor_empty).setVisibility(View.INVISIBLE);
		findViewById(R.id.bottom_deskcolor_timeout1).setVisibility(View.GONE);
		findViewById(R.id.bottom_deskcolor_timeout2).setVisibility(View.GONE);
	}

	/**
	 * 隐藏所有弹出布局。
	 */
	public final void hidePopups() {
		bottomLayout.setVisibility(View.GONE);
		deskPopupLayout.setVisibility(View.GONE);
		billItemsLayout.setVisibility(View.GONE);

	}

	/**
	 * 处理菜品项（DishItem）子控件的点击事件：
	 * 完成按钮对已完成或无效的菜品补打印，否则标记完成。
	 */
	public final void onDishChildClick(BaseQuickAdapter adapter, View view, int pos) {
		hidePopups();

		final Dish dish = dishList.get(pos);
		view.toString();
		dish.getName();

		// Only the finish button acts, and the "disable_done" preference (default false) turns it
		// off. Done or invalid dishes get a receipt reprint logged under "201"; others are marked
		// done.
		if (view.getId() == R.id.jd_item_finishTv) {
			if (!prefs.getBoolean("disable_done", false)) {
				if (dish.isDoneOrInvalid()) {//补打印完成标签
					KdsCenter.uploadLog("201", "补打印: " + dish.getDishString());
					KdsUtils.printDishTicket(KdsDishTvActivity.this, KdsUtils.PRINT_RECEIPT, dish);

				} else {
					markDishDone(dish, 0);
				}
			}
		}

	}

	/**
	 * Returning false leaves the touch unconsumed, so the list still scrolls after popups close.
	 */
	public final boolean onRecyclerTouch(View v, MotionEvent event) {
		if (v instanceof RecyclerView) {
			hidePopups();
		}
		return false;
	}

	public final void onCommitStaffClick(View v) {
		// Sending needs a selected staff member; otherwise only a toast appears.
		if (currentStaff != null) {

			KdsUtils.postDeliveryAssignment(currentStaff, deliveryDishes, new DispatchDoneCallback(this));

		} else
			Toasty.y(KdsDishTvActivity.this, "未选择传菜员").show();

	}

	public final void onSearchDeskClick(View v) {
		NumberEnterDialog sendSmsDialog = new NumberEnterDialog(this, "查找桌台", "", new DishRefreshCallback(this));
		sendSmsDialog.show();
	}

	public final void onSwitchResult(Object text) {
		// Any option other than this text refreshes the dish views. text must not be null.
		if (text.equals("隐藏已出菜品")){
			dishManager.rebuildDoneView();
			refreshDishList(ViewType.LAST);
			applyLeftViewType(LeftViewType.LAST);
		}else {
			refreshDishViews(true, false);
		}
	}

	public final void onSwitchRightClick(View view) {
		KdsDishTvActivity activity = this;
		KdsUtils.showPowerMenu(this, findViewById(R.id.bt_switch_right), selected -> activity.onSwitchResult(selected));
	}

	public final void onDelaysClick(View view) {
		DelaysDialog sendSmsDialog = new DelaysDialog();
		sendSmsDialog.setData(dishManager.getHoldDishes(), new EmptyCallback(KdsDishTvActivity.this));
		sendSmsDialog.show(getSupportFragmentManager(), "DialogFragment");
	}

	public final void onFoodTabClick(View view) {
		applyLeftViewType(LeftViewType.FOOD);
	}

	public final void onDeliveryTabClick(View view) {
		applyLeftViewType(LeftViewType.DELIVERY);
	}

	public final void onBillTabClick(View view) {
		applyLeftViewType(KdsDishTvActivity.LeftViewType.BILL);
	}

	public final void onChefClick(View v) {
		ChefSelectDialog sendSmsDialog = new ChefSelectDialog();

		sendSmsDialog.collectStaffs("选择传菜员", DishMgr.staffList, new StaffSelectCallback(this));
		sendSmsDialog.show(KdsDishTvActivity.this.getSupportFragmentManager(), "DialogFragment");
	}

}
