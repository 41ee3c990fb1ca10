package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DishMgr {
	public static ArrayList<XjkData.Food> foods;
	public static int globalCount;
	public int timeoutMinutes = 15;
	public boolean autoPrint2 = false;
	public boolean autoAdvance = false;
	public boolean ready = false;

	public String lastMessage = "";
	public String lastBillId = "";
	public String atWord = "at";// 默认是厨显

	public final List<Dish> dishes = new CopyOnWriteArrayList<>();
	public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<>();
	public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<>();
	public final Queue<Dish> retryQueue = new ConcurrentLinkedQueue<>();
	public final Queue<Dish> billQueue = new ConcurrentLinkedQueue<>();
	public final Queue<String> messageQueue = new ConcurrentLinkedQueue<>();
	public final List<Dish> allDishes = new ArrayList<>();
	public final List<KClient> clients = new ArrayList<>();

	public final Map<Long, String> idNameMap = new HashMap<>();

	public boolean changed = false;// 显示有调整
	public StringBuffer errorLog = new StringBuffer();

	/**
	 * 解析ACW文本单据
	 *
	 * @param text
	 * @return 大于0表示处理成功
	 */
	public int parseTicket(String text) {
		text.trim();
		if(text.trim().isEmpty())
			return  0;
		try {
			String[] strs = text.trim().split("\n");
			Dish order = new Dish();
			String tkt1 = "", desk = "", deskid = "";
			int i, bdr = strs.length;
			boolean separatorFound = false;
			// The header pass takes person count, desk and remark, and records the first line
			// containing 单 as the ticket type.
			for(i = 0; i < strs.length; i++) {
				if(strs[i] == null)
					break;
				if(strs[i].indexOf("就餐人数：") >= 0)
					order.setPerson(extractNumber(strs[i + 1].trim()));
				else if(strs[i].indexOf("桌台：") >= 0 && i + 3 < strs.length) {
					if(strs[i + 1].startsWith("-")) {
						order.setDesk(strs[i + 1].substring(1).trim());
					} else if(strs[i + 2].startsWith("-")) {
						order.setDesk(strs[i + 2].substring(1).trim());
					} else {
						if(!strs[i + 1].trim().isEmpty())
							order.setDesk(strs[i + 1].trim());
						else if(!strs[i + 2].trim().isEmpty())
							order.setDesk(strs[i + 2].trim());
					}
				} else if(strs[i].indexOf("整单备注：") >= 0) {
					order.addBz(strs[i].substring(strs[i].indexOf("整单备注：") + 5).trim());
				} else {
					// A separator followed by 整单备注 does not end the header, so the whole-bill
					// remark is still read.
					if(strs[i].contains("---------------------") && !strs[i + 1].contains("整单备注")) {
						separatorFound = true;
						break;
					} else {
						if(strs[i].contains("单") && tkt1.isEmpty()) {
							tkt1 = strs[i];
						}
					}
				}
			}
			// 没有找到分隔行时从头开始解析
			if(!separatorFound)
				i = 0;

			int ret = 0;
			// In a transfer ticket the source desk is at i+2, or i+1 when blank, with its first
			// character dropped. The target desk is at i+5, or i+4.
			if(tkt1.contains("转菜通知单") && strs.length > i + 9) {
				if(strs[i + 3].contains("转到")) {
					String sr1 = strs[i + 2].trim();
					if(sr1.isEmpty())
						sr1 = strs[i + 1].trim();
					else
						sr1 = sr1.substring(1);
					String sr2 = strs[i + 5].trim();
					if(sr2.isEmpty())
						sr2 = strs[i + 4].trim();
					else
						sr2 = sr2.substring(1);
					deskid = sr1;
					desk = sr2;
				}
				i += 5;
			}
			// This is a separate if, so a 转菜通知单 fails it, skips the merge branch and reaches the
			// dish branch below with i already advanced by 5.
			if(tkt1.contains("换台通知单") && strs.length > i + 9) {
				if(strs[i + 3].contains("换到")) {
					String sr1 = strs[i + 2].trim();
					if(sr1.isEmpty())
						sr1 = strs[i + 1].trim();

					String sr2 = strs[i + 5].trim();
					if(sr2.isEmpty()) {
						i += 4;
						sr2 = strs[i].trim();
					}

					if(!(sr1.isEmpty() || sr2.isEmpty())) {
						String deskStr = sr2;
						String deksId = sr1;
						order.setDesk(deskStr);
						order.setDeskid(deksId);
						ret = changeDesk(order);
					}
				}
			} else if(tkt1.contains("并台通知单")) {
				if(strs[i + 2].contains("并到")) {
					desk = strs[i + 3].trim();
					// A dash at position 0 is not a separator, so the whole line is kept.
					int dashIdx = strs[i + 1].indexOf("-");
					if(dashIdx > 0)
						deskid = strs[i + 1].substring(dashIdx + 1).trim();
					else
						deskid = strs[i + 1].trim();
				}
				if(!deskid.isEmpty() && !desk.isEmpty()) {
					if(mergeDesk(deskid, desk)) {
						rebuildDoneView();
					}
					order.setDesk(desk);
					order.setDeskid(deskid);
					order.setFs(72);
					ret = 2;
				}
			} else if(tkt1.contains("催菜单") || tkt1.contains("转菜通知单") || tkt1.contains("加菜单") || tkt1.contains("点菜单") || tkt1.contains("退菜单") || tkt1.contains("起菜单")) {
				List<Dish> nullDish = new ArrayList<>();
				String name = "", qtys = "", unit = "", kw = "", remark2 = "";
				// sameNamePoint is the first dashed line with at least three lines after it, and
				// bdr is the next dashed line seen once a name exists. Lines between them are dish
				// lines, and lines after bdr are footer fields.
				int sameNamePoint = 0, codeDesk = 0;
				String code = "";
				for(; i < strs.length; i++) {
					if(strs[i] == null) {
						break;
					}
					if(strs[i].indexOf("------------") >= 0) {
						if(sameNamePoint == 0) {
							if(strs.length - i >= 3) {
								sameNamePoint = i;
							}
						} else {
							if(!name.isEmpty()) {
								bdr = i;
							}
						}
					} else if(sameNamePoint > 0 && i < bdr && !strs[i].trim().isEmpty()) {
						int markb = strs[i].indexOf("备注");
						if(markb >= 0) {
							remark2 = strs[i].substring(markb + 3).trim();
						} else if(strs[i].indexOf("做法:") >= 0) {
							int methodIdx = strs[i].indexOf("做法:");
							int st = methodIdx + 3;
							markb = strs[i].indexOf(' ', st);
							// When a space follows, the text on both sides of it is joined without
							// a space.
							if(markb > methodIdx) {
								kw = kw + " " + strs[i].substring(st, markb).trim() + strs[i].substring(markb + 1).trim();
							} else {
								kw = kw + " " + strs[i].substring(st).trim();
							}
						} else {
							// The first non-empty dish line becomes the name. Later lines fill, in
							// order, the quantity (first non-zero number), the unit, a 【 remark,
							// or a method in parentheses, and anything else is appended to the
							// remark. A line followed by a non-zero number instead closes the
							// current dish and starts a new name.
							String nuds = strs[i].trim();
							if(!name.isEmpty()) {
								if((qtys.isEmpty()) && KdsCenter.parseFloatOrZero(nuds) != 0) {
									qtys = nuds;
									nuds = name;
								} else if(unit.isEmpty()) {
									unit = nuds;
									nuds = name;
								} else if(nuds.contains("【")) {
									remark2 = nuds;
									nuds = name;
								} else if(KdsCenter.parseFloatOrZero(strs[i + 1].trim()) != 0) {
									// 下一行是数量，当前菜品结束，本行为新菜名
									Dish dish = new Dish(order);
									parseNameAndRemark(dish, name, remark2);
									dish.setQty(KdsCenter.parseFloatOrZero(qtys));
									dish.setUnit(unit);
									dish.setKw(kw);
									nullDish.add(dish);
									remark2 = "";
									kw = "";
									qtys = "";
									unit = "";
								} else if(nuds.contains("(")) {
									kw = nuds;
									nuds = name;
								} else {
									remark2 += nuds;
									nuds = name;
								}
							}
							name = nuds;
						}
					} else if(i > bdr) {
						int mb = strs[i].indexOf("单号:");
						if(mb >= 0) {
							order.setBillid(strs[i].substring(mb + 3).trim());
						} else if(strs[i].indexOf("操作员：") >= 0) {
							// The operator name is two lines below its label, while time and
							// serial number are one line below.
							order.setWaiter(strs[i + 2].trim());
						} else if(strs[i].indexOf("时间:") >= 0) {
							order.setTime(strs[i + 1].trim());
						} else if(strs[i].indexOf("流水号：") >= 0) {
							code = strs[i + 1].trim();
						} else if(strs[i].contains("原桌位:")) {
							int idx = strs[i].lastIndexOf('-');
							deskid = strs[i].substring(idx + 1).trim();
						} else if(strs[i].startsWith("CODE:")) {
							code = strs[i].substring(5).trim();
							codeDesk = 1;
						} else {
							if(codeDesk == 1)
								code += strs[i].trim();
						}
					}
				}
				// The last dish read is stored in order itself and is added to nullDish after the
				// ones split off earlier.
				parseNameAndRemark(order, name, remark2);
				order.setQty(KdsCenter.parseFloatOrZero(qtys));
				order.setUnit(unit);
				order.setKw(kw);
				if(!code.isEmpty())
					order.setId(KdsCenter.parseLongOrZero(extractDigits(code)));
				nullDish.add(order);
				order.setDesk(order.getDesk().replace("预订单", ""));
				order.setTimeout(this.findFilterValue(order.getDesk(), order.getName()));
				// This match text has a trailing space after the stars.
				if(tkt1.contains("***催菜单*** ")) {
					// One dish updates order directly. Otherwise each dish takes the desk of
					// order, and ret keeps only the last call's result.
					if(nullDish.size() <= 1) {
						order.setFs(54);
						ret = applyStatusToDish(order, "急", false);
					} else {
						for(Dish ds : nullDish) {
							ds.setDesk(order.getDesk());
							ds.setFs(54);
							ret = applyStatusToDish(ds, "急", false);
						}
					}
				} else if(tkt1.contains("起菜单")) {
					if(nullDish.size() <= 1) {
						order.setFs(57);
						ret = applyStatusToDish(order, "起", false);
					} else {
						for(Dish ds : nullDish) {
							ds.setDesk(order.getDesk());
							ds.setFs(57);
							ret = applyStatusToDish(ds, "起", false);
						}
					}
				} else if(tkt1.contains("***退菜单***")) {
					// A refund returns here, so none of the ret handling below runs.
					return refundDish(order, nullDish, true);
				} else if(tkt1.contains("转菜通知单")) {
					if(!deskid.isEmpty() && !desk.isEmpty()) {
						order.setDesk(desk);
						order.setDeskid(deskid);
						ret = transferDishes(order, null);
					}
				} else {
					// An add ticket with fs 0 becomes fs 3 and is queued for notice and output
					// before it is stored.
					if(tkt1.contains("加菜单") && order.getFs() == 0) {
						order.setFs(3);
						KdsUtils.notifyQueue.offer(order);
						outputQueue.offer(order);
					}
					ret = addDish2(order, null);
				}
			}

			if(ret > 0) {
				// Codes 51 and above are operation notices and also go to the output queue.
				if(order.getFs() >= 51) {
					outputQueue.offer(order);
				}
				changed = true;
				if(order.getFs() < 61 && order.getName().trim().isEmpty())
					errorLog.append("无效菜品ACW：").append(order.getDishString());
			} else {
				errorLog.append("解析ACW失败：").append(order.getDishString());
			}
			return ret;
		} catch(Exception e) {
			errorLog.append("解析ACW错误：").append(e.getLocalizedMessage());
		}
		return 0;
	}

	/**
	 * Looks up by id when it is positive, otherwise by matching dish, then falls back to desk and
	 * name. Returns false if nothing is found or the status is unchanged. Code 43 with DONE serves
	 * only the given quantity.
	 */
	public boolean updateDishStatus(Dish dishInput, Dish.Status newStatus) {
		Dish targetDish = null;
		if(dishInput.getId() > 0) {
			targetDish = findDishById(dishInput.getId());
		} else {
			targetDish = findSameDish(dishInput);
		}
		if(targetDish == null) {
			targetDish = findActiveDish(dishInput.getDesk(), dishInput.getName());
		}
		if(targetDish != null) {
			if(targetDish.getState() == newStatus) {
				return false;
			}
			if(dishInput.getFs() == 43 && newStatus == Dish.Status.DONE) {
				serveQty(targetDish, dishInput.getQty());
			} else if(newStatus == Dish.Status.DONE) {
				finishDish(targetDish);
			} else {
				targetDish.setState(newStatus);
			}
			return true;
		}
		return false;
	}

	/**
	 * 把该桌台的所有菜品移到 targetDesk
	 */
	public boolean moveDeskDishes(String originDesk, String targetDesk) {
		boolean modified = false;
		// Iterates a snapshot, so concurrent changes to activeDishes2 are not seen by this loop.
		for(Dish d : activeDishes2) {
			if(d.getDesk().equals(originDesk)) {
				d.setDesk(targetDesk);
				d.addBz("  " + originDesk + "-换台");
				d.setIsPost(0);
				if(isDeliveryPlatform(targetDesk)) {
					d.setIsTakout(1);
				} else {
					d.setIsTakout(0);
				}
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * acw mode differs for codes 0 and 1 and applies timeouts. Unknown codes are shown as their
	 * number.
	 */
	public String getStatusLabel(Dish order) {
		String label = "";
		String fe = "" + order.getFs();
		if(atWord.equals("acw")) {
			switch(order.getFs()) {
			case -1:
				break;
			case 0:
				label = "上";
				break;
			case 1:
				label = "等";
				break;
			case 3:
				label = "加";
				break;
			case 4:
				label = "急";
				break;
			case 6:
				label = "停";
				break;
			case 7:
				label = "起";
				break;
			case 8:
				label = "慢";
				break;
			case 9:
				label = "退";
				break;
			case 11:
				label = "预";
				break;
			case 12:
				label = "自";
				break;
			case 51:
				label = "等叫";
				break;
			case 54:
				label = "催菜";
				break;
			case 57:
				label = "起菜";
				break;
			case 59:
				label = "退";
				break;
			case 64:
				label = "整桌催菜";
				break;
			case 67:
				label = "整桌起菜";
				break;
			case 61:
				label = "等叫";
				break;
			case 71:
				label = "换台";
				break;
			default:
				label = fe;
				break;
			}
			// Timeout labels only replace 上 and 加. With timeoutMinutes 15 and a dish timeout of
			// 10, duration 12 gives 超 and 16 gives 终. With a dish timeout of 0 or at least 15,
			// only a duration over 15 gives 超.
			if(order.getFs() == 0 || order.getFs() == 3) {
				if(order.getTimeout() > 0 && this.timeoutMinutes > order.getTimeout()) {
					if(order.getDuration() > this.timeoutMinutes) {
						label = "终";
					} else if(order.getDuration() > order.getTimeout()) {
						label = "超";
					}
				} else if(order.getDuration() > this.timeoutMinutes) {
					label = "超";
				}
			}
			return label;
		} else {
			switch(order.getFs()) {
			case -1:
				return "";
			case 0:
				return "即";
			case 1:
				return "叫";
			case 3:
				return "加";
			case 4:
				return "急";
			case 6:
				return "停";
			case 7:
				return "起";
			case 8:
				return "慢";
			case 9:
				return "退";
			case 11:
				return "预";
			case 12:
				return "自";
			case 51:
				return "等叫";
			case 54:
				return "催菜";
			case 57:
				return "起菜";
			case 59:
				return "退";
			case 64:
				return "整桌催菜";
			case 67:
				return "整桌起菜";
			case 61:
				return "等叫";
			case 71:
				return "换台";
			default:
				return fe;
			}
		}
	}

}
