package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DishMgr {

	public static enum KDSMode {
		PRE,
		COOK,
		ALL,
		BILL;
		/**
		 * Each call returns a new array.
		 */
		public static KDSMode[] allModes() {
			return new KDSMode[] { PRE, COOK, ALL, BILL };
		}
	}

	/**
	 * Static, so the value is shared by every DishMgr instance.
	 */
	public static int dishSeq = 0;

	// 系统模式
	public KDSMode mode;

	public int timeoutMinutes2 = 15;

	public boolean ready = false;

	public String lastMessage = "";
	public String lastBillId = "";

	// 全部订单列表
	public final List<Dish> dishes = new CopyOnWriteArrayList<Dish>();

	// 只有活单的列表
	public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<Dish>();
	// 只有完成单的列表
	public final List<Dish> finishedDishes = new CopyOnWriteArrayList<Dish>();

	// 需要输出的订单列表
	public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<Dish>();
	// 需要输出的退菜列表
	public final Queue<Dish> retryQueue = new ConcurrentLinkedQueue<Dish>();

	// 需要推送结算单的列表
	public final Queue<Dish> billQueue = new ConcurrentLinkedQueue<Dish>();

	public final Map<Long, String> idNameMap = new HashMap<Long, String>();

	// 界面是否需要更新
	public boolean changed = false;

	public boolean autoPrint = false;

	public boolean changed2 = false;

	public StringBuffer errorLog = new StringBuffer();
	public String lastTd = "";

	public final int refundDish(Dish dish, List<Dish> items, boolean isNegative) {
		int ret = 8;
		if (items == null || items.size() <= 1) {// 单品
			// v is the refund amount as a positive figure when isNegative matches the sign of qty.
			// For example, qty -2 with isNegative true, or qty 2 with isNegative false, gives v =
			// 2, and qty and rtn_qty both become -2.
			float v = isNegative ? (0 - dish.getQty()) : dish.getQty();
			String u = dish.getUnit();
			dish.setQty(0 - v);
			dish.setRtn_qty(0 - v);
			// This is a refund of an already settled dish. The original is looked up by id first,
			// then by desk, name, quantity and unit. It returns 4 when the original is found and
			// moved to the finished list. It returns 8 otherwise, and nothing is queued in that
			// case.
			if (dish.getState() == Dish.Status.DONE) {
				Dish target = null;
				// 处理已结的退菜，找不到原单时不做处理
				long refundId = dish.getId();
				if (refundId > 0)
					target = findDishById(refundId);
				if (target == null)
					target = findCancelledDish(dish.getDesk(), dish.getName(),
							v, u);
				if (target != null) {
					lastTd = target.getTd();
					target.setState(Dish.Status.DONE);
					activeDishes2.remove(target);
					finishedDishes.add(target);
					rebuildDoneView();
					changed = true;
					if (dish.getbFwd() == 0) {
						dish.setFs(59);
						retryQueue.offer(dish);
					}
					return 4;
				}
				return 8;
			}
			if (refund("", dish.getDesk(), dish.getName(), v, u, dish.getBz(), dish.getSn())) {
				rebuildDoneView();
				if (dish.getbFwd() == 0) {
					dish.setFs(59);
					retryQueue.offer(dish);
				}
				changed = true;
				ret = 4;
			} else {// 未能直接退菜时，查找已出品的原单
				Dish same = this.findDoneDish(dish.getDesk(), dish.getName(), v, u);
				if (same != null) { // 存在已出品的原单时，生成一条更正记录
					lastTd = dish.getTd();
					Dish nd = new Dish(dish);
					nd.setFs(9);
					nd.setState(Dish.Status.RIGHT);
					if (same.getKw().contains("不做") || same.getBz().contains("不做")) {
						nd.setBz("不做 " + nd.getBz());
					} else {
						nd.setBz("*已出品* " + nd.getBz());
					}
					nd.setChef(same.getChef());
					nd.setGds(same.getFinish());
					nd.newReceiveTime();
					nd.setFinish("");
					nd.setOrg_qty(same.getOrg_qty());
					nd.setId(same.getId());
					// The correction record is shown only when display is enabled and the mode is
					// not PRE. It is recorded either way.
					if (!isNotDisplay() && KDSMode.PRE != mode) {
						mergeUnionDish(nd);
						activeDishes2.add(nd);
					}
					KdsUtils.recordDish(nd);
					changed = true;
					ret = 2;
				}
				// In PRE mode the same Dish object is offered to both billQueue and retryQueue.
				if (mode == KDSMode.PRE && dish.getbFwd() == 0) {
					dish.setFs(59);
					billQueue.offer(dish);// 加入结算单队列
				}
				if (dish.getbFwd() == 0) {
					dish.setFs(59);
					retryQueue.offer(dish);
				}
			}
		} else {// 是组合菜单
			// ret is overwritten item by item. It ends as the code of the last item that was
			// refunded or corrected, or 8 if none was.
			for (Dish dui : items) {
				float v = isNegative ? (0f - dui.getQty()) : dui.getQty();
				String u = dui.getUnit();
				Dish ywt = new Dish(dish);
				ywt.setName(dui.getName());
				ywt.setUnit(dui.getUnit());
				ywt.setQty(0 - v);
				ywt.setRtn_qty(0 - v);
				ywt.setSn(dui.getSn());
				this.parseRemark(ywt, dui.getKw());
				if (refund("",ywt.getDesk(), ywt.getName(), v, u,
						ywt.getBz(), ywt.getSn()))
				{
					rebuildDoneView();
					ret = 4;
					changed = true;
				} else {// 未能直接退菜时，查找已出品的原单
					Dish same = this.findDoneDish(ywt.getDesk(), ywt.getName(),
							v, u);
					if (same != null) { // 存在已出品的原单时，生成一条更正记录
						Dish nd = new Dish(ywt);
						nd.setFs(9);
						nd.setState(Dish.Status.RIGHT);
						nd.setName(dui.getName() + "-" + dish.getBz());
						if (same.getKw().contains("不做") || same.getBz().contains("不做")) {
							nd.setBz("不做 " + nd.getBz());
						} else {
							nd.setBz("*已出品*");
						}
						nd.setChef(same.getChef());
						nd.setGds(same.getFinish());
						nd.newReceiveTime();
						nd.setFinish("");
						nd.setOrg_qty(same.getOrg_qty());
						nd.setId(same.getId());
						if (!isNotDisplay() && KDSMode.PRE != mode) {
							mergeUnionDish(nd);
							activeDishes2.add(nd);
						}
						KdsUtils.recordDish(nd);
						changed = true;
						ret = 2;
					}
					if (mode == KDSMode.PRE && ywt.getbFwd() == 0) {
						ywt.setFs(59);
						billQueue.offer(ywt);// 加入结算单队列
					}
				}

				// Every combo item with bFwd 0 is queued for output, whatever the refund outcome.
				if (ywt.getbFwd() == 0) {
					ywt.setFs(59);
					retryQueue.offer(ywt);
				}
			}
		}
		return ret;
	}

	// 取得状态为RIGHT且未打印的菜
	public List<Dish> getPendingPrintDishes() {

		List<Dish> pending = new ArrayList<Dish>();
		// The copy-on-write iterator walks a snapshot, so concurrent adds or removes do not
		// disturb this scan.
		Iterator<Dish> dishes = this.activeDishes2.iterator();
		while (dishes.hasNext()) {
			Dish dish = dishes.next();
			if (dish.getState() == Dish.Status.RIGHT && dish.getIsprint() == 0
					&& dish.getbFlw() == 0) {
				pending.add(dish);
			}
		}
		return pending;
	}

	/**
	 * 解析打印单据内容
	 */
	public int parseReceipt(String receipt) {
		// Returns the result of addDish2, transferTable, markDish or returnDish. It returns 0 for
		// blank input, an unrecognised title or an exception.
		int x = 0;
		receipt.trim();
		if (receipt.trim().equals(""))
			return 0;
		try {
			String[] dat = receipt.trim().split("\n");
			String ids = "";
			ids += dat[0];

			String order_time = "";
			String person = "";
			String waiter = "";
			String sn = "";
			String cate = "";
			int cr = 0; // 分类行
			// The header scan stops at the first serial-number line, so lines after it are not
			// read here.
			for (int i = 0; i < dat.length; i++) {
				// 解析特征
				int fndp = dat[i].indexOf("流水号(");
				if (fndp >= 0) {
					// The offset 4 skips "流水号(". For example, "流水号(123)" yields "123".
					sn = dat[i].substring(fndp + 4).trim();
					int ksn = sn.indexOf(')');
					if (ksn > 0) {
						sn = sn.substring(0, ksn);
					}
					break;
				}
				// A 加菜 or 开台 line marks where the item section may begin. The line before it is
				// taken as the category.
				if (dat[i].contains("加菜") || dat[i].contains("开台")) {
					if (i > 0)
						cate = dat[i - 1].trim();
					cr = i;
					continue;
				}
				fndp = dat[i].indexOf("人数:");
				if (fndp >= 0) {
					person = extractNumber(dat[i].substring(fndp + 3).trim());
				}
				fndp = dat[i].indexOf("服务员:");
				if (fndp >= 0) {
					waiter = dat[i].substring(fndp + 4).trim();
				}
				fndp = dat[i].indexOf("下单:");
				// The order time is the 18 characters after "下单:", so the line must reach fndp +
				// 21.
				if (fndp >= 0 && dat[i].length() >= fndp + 21) {
					order_time = dat[i].substring(fndp + 3, fndp + 3 + 18)
							.trim();
				}
			}

			Dish dish = new Dish();

			if (ids.contains("餐桌传菜单")) {
				String tm = dat[1];
				int fnp = tm.indexOf("餐桌:");
				if (fnp >= 0) {
					tm = tm.substring(fnp + 3).trim();
					int n = tm.lastIndexOf(' ');
					if (n > 0)
						dish.setDesk(tm.substring(0, n));
					else
						dish.setDesk(tm);
				}
				dish.setTime(order_time);
				dish.setWaiter(waiter);
				dish.setPerson(person);

				List<Dish> items = new ArrayList<Dish>();
				int cxh = 0;

				Dish pdish = null;
				// The first dashed line with at least 3 lines after it opens the item section, and
				// the next dashed line closes it. An item line ends in quantity then unit: "宫保鸡丁 2
				// 份" gives name 宫保鸡丁, qty 2, unit 份. Lines with no quantity attach to the previous
				// item, and each such line replaces its kw.
				for (int i = cr + 1; i < dat.length; i++) {
					String strl = dat[i];
					if (strl == null)
						break;
					String tst2 = strl.trim();
					float in = 0;
					String nm = "";
					String unt = "";
					if (!tst2.equals("")) {
						// 解析哪一行开始就是点的菜
						fnp = dat[i].indexOf("------------");
						if (fnp >= 0 && cxh == 0 && (dat.length - i) >= 3) {
							cxh = i;
							continue;
						}
						if (fnp >= 0 && cxh > 0)
							break; // 退出解析
						if (cxh > 0 && dat[i].length() > 0) {
							fnp = tst2.lastIndexOf(" ");
							if (fnp > 0) {
								unt = tst2.substring(fnp + 1);
								String head = tst2.substring(0, fnp).trim();
								int fct = head.lastIndexOf(" ");
								if (fct > 0) {
									String tmpl = head.substring(fct + 1)
											.trim();
									// 解析数量
									in = KdsCenter.parseFloatOrZero(tmpl);
									nm = tst2.substring(0, fct).trim();
								}
							}
							if (in != 0) {
								pdish = new Dish();
								pdish.setName(nm);
								pdish.setUnit(unt);
								pdish.setQty(in);
								items.add(pdish);
							} else if (pdish != null) {
								// 解析明细
								if (tst2.contains("***     等叫     ***"))
									pdish.setFs(1);
								else
									pdish.setKw(tst2);
							}

						}
					}
				}
				// The header dish takes the name, unit, qty and fs of the last parsed item only.
				// The full list goes to addDish2 in items.
				if (pdish != null) {
					dish.setName(pdish.getName());
					dish.setUnit(pdish.getUnit());
					dish.setQty(pdish.getQty());
					dish.setOrg_qty(pdish.getQty());
					dish.setFs(pdish.getFs());
				}

				int tout = this.findFilterValue(dish.getDesk(), dish.getName());
				dish.setTimeout(tout);
				if (dish.getDesk().contains("外卖"))
					dish.setIsTakout(1);// 标记为外卖
				x = this.addDish2(dish, items);
			} else if (ids.contains("换桌单")) {
				String dwh = "";
				String nwh = "";
				for (int i = 1; i < dat.length; i++) {
					int fnp = dat[i].indexOf("操作员:");
					if (fnp >= 0) {
						waiter = dat[i].substring(fnp + 4).trim();
						dish.setWaiter(waiter);
					}
					fnp = dat[i].indexOf("操作时间:");
					if (fnp >= 0) {
						order_time = dat[i].substring(fnp + 5).trim();
						dish.setTime(order_time);
					}
					fnp = dat[i].indexOf("餐桌更换到");
					if (fnp >= 0) {
						dwh = dat[i].substring(0, fnp).trim();
						nwh = dat[i].substring(fnp + 5).trim();
					}
				}
				if (!dwh.equals("") && !nwh.equals("")) {
					int fnp = dwh.indexOf(" ");
					if (fnp > 0)
						dwh = dwh.substring(fnp + 1);
					fnp = nwh.indexOf(" ");
					if (fnp > 0)
						nwh = nwh.substring(fnp + 1);
					fnp = nwh.indexOf("餐桌");
					if (fnp > 0)
						nwh = nwh.substring(0, fnp);
					// The new table goes to desk and the old table to deskid.
					dish.setDesk(nwh);
					dish.setDeskid(dwh);
					x = this.transferTable(dish);
				}

			} else if (!sn.equals("")) {
				// 其他单
				dish.setCate(cate);
				dish.setSn(KdsCenter.parseIntOrZero(sn));
				int pr = 0;
				int wtr = 0;
				for (int i = cr; i < dat.length; i++) {
					int fnp = dat[i].indexOf("餐桌:");
					if (fnp >= 0) {
						String tms = dat[i].substring(fnp + 3).trim();
						fnp = tms.lastIndexOf(' ');
						if (fnp > 0)
							dish.setDesk(tms.substring(0, fnp));
						else
							dish.setDesk(tms);
						continue;
					}
					fnp = dat[i].indexOf("人数:");
					if (fnp >= 0) {
						dish.setPerson(extractNumber(dat[i].substring(fnp + 3)));
						continue;
					}
					fnp = dat[i].indexOf("菜品:");
					if (fnp >= 0) {
						dish.setName(dat[i].substring(fnp + 3).trim());
						continue;
					}
					fnp = dat[i].indexOf("数量:");
					if (fnp >= 0) {
						String nas = extractNumber(dat[i].substring(fnp + 3));
						dish.setQty(KdsCenter.parseFloatOrZero(nas));
						dish.setOrg_qty(dish.getQty());
						fnp = dat[i].indexOf(nas);
						dish.setUnit(dat[i].substring(fnp + nas.length())
								.trim());
						continue;
					}
					fnp = dat[i].indexOf("单价:");
					if (fnp >= 0) {
						dish.setPrc(extractNumber(dat[i].substring(fnp + 3)));
						pr = i;
						continue;
					}
					fnp = dat[i].indexOf("服务员:");
					if (fnp >= 0) {
						dish.setWaiter(dat[i].substring(fnp + 4).trim());
						wtr = i;
						continue;
					}
					fnp = dat[i].indexOf("下单:");
					if (fnp >= 0 && dat[i].length() > fnp + 21) {
						dish.setTime(dat[i].substring(fnp + 3, fnp + 3 + 18)
								.trim());
						continue;
					}

					// 剩下的就是厨房提示
					if (i > pr && pr > 0 && wtr == 0) {
						if (dat[i].contains("***     等叫     ***"))
							dish.setFs(1);
						else {
							dish.setKw(dat[i].trim());
							if (dat[i].contains("等叫"))
								dish.setFs(1);
							else if (dat[i].contains("急"))
								dish.setFs(4);
						}
						continue;
					}
				}
				x = this.addDish2(dish, null);
			} else if (ids.contains("单")) {
				// 催菜单、退菜单、叫起单
				String tm = dat[1].trim();
				int sp = tm.indexOf(" ");
				int dp = tm.indexOf("餐桌");
				if (sp > 0)
					dish.setDeskid(tm.substring(0, sp));
				if (dp > sp)
					dish.setDesk(tm.substring(sp + 1, dp));
				String nl = dat[2].trim();
				int ls = nl.lastIndexOf(" ");
				int lsl = nl.lastIndexOf("/");
				if (ls > 0)
					dish.setName(nl.substring(0, ls));
				// A '/' in the name line takes precedence over the last space when cutting the
				// name.
				if (lsl > 0)
					dish.setName(nl.substring(0, lsl));
				if (ls > 0) {
					String qs = nl.substring(ls + 1);
					String nas = extractNumber(qs);
					dish.setQty(KdsCenter.parseFloatOrZero(nas));
					dish.setOrg_qty(dish.getQty());
					if (qs.contains("退"))
						dish.setQty(0f - dish.getQty());
					dish.setUnit(qs.substring(qs.indexOf(nas) + nas.length()).trim());
				}
				for (int i = 1; i < dat.length; i++) {
					int fnp = dat[i].indexOf("退菜人:");
					if (fnp >= 0) {
						dish.setWaiter(dat[i].substring(fnp + 4).trim());
						continue;
					}
					fnp = dat[i].indexOf("催菜人:");
					if (fnp >= 0) {
						dish.setWaiter(dat[i].substring(fnp + 4).trim());
						continue;
					}
					fnp = dat[i].indexOf("叫起人:");
					if (fnp >= 0) {
						dish.setWaiter(dat[i].substring(fnp + 4).trim());
						continue;
					}
					// These lines also contain "时间:", so they must be skipped before the generic
					// match below, or they would overwrite the order time.
					if (dat[i].indexOf("点菜时间:") >= 0 || dat[i].indexOf("等待时间:") >= 0)
						continue;
					fnp = dat[i].indexOf("时间:");
					if (fnp >= 0) {
						dish.setTime(dat[i].substring(fnp + 3).trim());
						continue;
					}
					fnp = dat[i].indexOf("催菜次数:");
					if (fnp >= 0) {
						dish.setBz("催菜" + dat[i].substring(fnp + 5).trim());
						continue;
					}
					fnp = dat[i].indexOf("退菜原因:");
					if (fnp >= 0) {
						dish.setBz("原因:" + dat[i].substring(fnp + 5).trim());
					}
				}
				if (ids.contains("催菜单")) {
					dish.setFs(54);
					x = this.markDish(dish, "急", false);
				} else if (ids.contains("退菜单")) {
					// A return receipt leaves here directly, so it never reaches the output queue
					// or the error log below.
					return this.returnDish(dish, null);
				} else if (ids.contains("叫起单")) {
					dish.setFs(57);
					x = this.markDish(dish, "起", false);
				}
			}

			// Only dishes whose fs is at least 51 are queued for output. Both markers set above
			// (54 and 57) qualify.
			if (x > 0) {
				// 将菜品放入消息输出队列
				if (dish.getFs() >= 51)
					this.outputQueue.offer(dish);
				this.changed = true;
				// 菜名为空时记录为无效菜品
				if(dish.getFs() < 61 && dish.getName().trim().isEmpty()){
					this.errorLog.append("无效菜品YS：").append(dish.getDishString());
				}
				return x;
			}
			this.errorLog.append("解析YS失败：").append(dish.getDishString());
			return x;
		} catch (Exception e) {
			errorLog.append("解析YS错误：" + e.getLocalizedMessage());
			return 0;
		}
	}
}
