package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DishMgr {
	public static int seq;
	public boolean active = false;
	public String currentText = "";
	public String extraText = "";
	public String mode = "at";
	public final List<Dish> dishes = new CopyOnWriteArrayList<>();
	public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<>();
	public final Queue<Dish> inputQueue = new ConcurrentLinkedQueue<>();
	public boolean changed = false;
	public StringBuffer errorLog = new StringBuffer();

	/**
	 * 解析订单文本（KRY）/美团/饿了么
	 * 
	 * @param str
	 *            订单文本
	 * @return 0 -失败单 8 -重单
	 */
	public int parseOrderText4(String str) {
		// A null str throws here, outside the try, so it reaches the caller.
		if (str.trim().equals(""))
			return 0;
		try {
			int rs = 0;
			String[] lines = str.trim().split("\n");
			Dish dish = new Dish();
			List<Dish> dishlist = new ArrayList<>();
			String t = "";
			String name = "";
			String w = "";
			String z = "";
			int i = 0;
			// 菜品区的起始行
			int start = 0;
			int h, p, q;
			// The header pass stops at the "页码:" line. start is the last of the 原桌台, 目标桌台,
			// headcount or page lines seen, or 0 if none.
			for (; i < lines.length; i++) {
				if (lines[i] == null)
					break;
				h = lines[i].indexOf("流水号:");
				if (h >= 0) {
					dish.setBillid(extractNumber(lines[i].substring(h + 4)
							.trim()));
				}
				h = lines[i].indexOf("人数:");
				if (h >= 0) {
					dish.setPerson(extractNumber(lines[i].substring(h + 3)
							.trim()));
				} else {
					h = lines[i].indexOf("送达时间:");
					if (h >= 0) {
						t = lines[i].substring(h + 5).trim();
						dish.setFsStr("预");
					} else if (lines[i].indexOf("送达") > 0
							&& !lines[i].contains("立即")) {
						// Needs "送达" past the first character. It joins the time from an earlier
						// "送达时间:" line, so that line must come first.
						dish.setTake_time(t + " " + lines[i].trim());
					} else {
						h = lines[i].indexOf("桌台号");
						if (h >= 0) {
							p = lines[i].lastIndexOf('-');
							if (p > 0) {
								dish.setDesk(lines[i].substring(p + 1).trim());
								// The offset skips the three-character label plus one separator.
								// The same applies to 原桌台 below; 目标桌台 uses 5.
								dish.setDeskid(lines[i].substring(h + 4, p).trim());
							} else {
								dish.setDesk(lines[i].substring(h + 4).trim());
							}
						} else {
							h = lines[i].indexOf("原桌台");
							if (h >= 0) {
								p = lines[i].lastIndexOf('-');
								if (p > 0) {
									w = lines[i].substring(p + 1).trim();
								} else {
									w = lines[i].substring(h + 4).trim();
								}
								start = i;
							} else {
								h = lines[i].indexOf("目标桌台");
								if (h >= 0) {
									p = lines[i].lastIndexOf('-');
									if (p > 0) {
										z = lines[i].substring(p + 1).trim();
									} else {
										z = lines[i].substring(h + 5).trim();
									}
									start = i;
								} else if (lines[i].contains("页码:")) {
									h = lines[i].indexOf("页码:");
									dish.setPage(lines[i].substring(h + 3).trim());
									// 从页码行继续解析
									start = i;
									break;
								} else if (lines[i].startsWith("美团:")) {
									dish.setDesk("美团#"
											+ lines[i].substring(3).trim());
									dish.setIsTakout(1);
								} else if (lines[i].startsWith("饿了么:")) {
									dish.setDesk("饿了么#"
											+ lines[i].substring(4).trim());
									dish.setIsTakout(1);
								} else if (lines[i].startsWith("饿了么流水号")) {
									dish.setDesk("饿了么#"
											+ lines[i].substring(7).trim());
									dish.setIsTakout(1);
								} else if (lines[i].startsWith("美团外卖流水号")) {
									dish.setDesk("美团#"
											+ lines[i].substring(8).trim());
									dish.setIsTakout(1);
								} else {
									if (lines[i].contains("堂口单")
											|| lines[i].contains("等叫单")
											|| lines[i].contains("催菜单")
											|| lines[i].contains("取消等叫单")
											|| lines[i].contains("转台单")
											|| lines[i].contains("移菜单")
											|| lines[i].contains("起菜单")) {
										name = lines[i];
									}
									p = lines[i].indexOf("]转至[");
									if (p > 0) {
										h = lines[i].indexOf('-');
										if (h > 0) {
											w = lines[i].substring(h + 1, p).trim();
										}
										h = lines[i].lastIndexOf('-');
										q = lines[i].lastIndexOf(']');
										if (h > 0 && q > 0) {
											z = lines[i].substring(h + 1, q).trim();
										}
									} else {
										if (lines[i].indexOf("]移至[") > 0) {
											h = lines[i].indexOf('-');
											q = lines[i].indexOf("No");
											if (h > 0) {
												w = lines[i].substring(h + 1, q).trim();
											}
											h = lines[i].lastIndexOf('-');
											q = lines[i].lastIndexOf("No");
											if (h > 0 && q > 0) {
												z = lines[i].substring(h + 1, q).trim();
											}
										}
										if (lines[i].endsWith("人") && dish.getPerson().equals("")) {
											dish.setPerson(extractNumber(lines[i].trim()));
											// The headcount line is overwritten with dashes so
											// that the item pass, which starts here, takes it as
											// the opening separator.
											lines[i] = "------------";
											start = i;
										}
									}
								}
							}
						}
					}
				}
			}
			i = start;
			dish.getDesk();
			// 菜品区的结束行
			int end = lines.length;

			// If no order-type keyword appeared in the header, rs stays 0 and the text is logged
			// as a failure.
			if (name.contains("催菜单") || name.contains("转台单")
					|| name.contains("堂口单") || name.contains("起菜单")
					|| name.contains("移菜单") || name.contains("取消等叫单")
					|| name.contains("等叫单")) {
				String ts, kw, bz, unit;
				kw = ts = bz = unit = "";
				int j = 0;
				for (; i < lines.length; i++) {
					if (lines[i] == null)
						break;
					if (lines[i].trim().equals(""))
						continue;
					h = lines[i].indexOf("------------");
					// j marks the first dash separator that still has at least three lines after
					// it. A later separator ends the item area only once an item name is held, so
					// a separator right after the header does not end it.
					if (h >= 0 && j == 0 && lines.length - i >= 3) {
						j = i;
					} else if (h >= 0 && j > 0) {
						if (!ts.isEmpty()) {
							end = i;
						}
					} else if (j > 0 && i < end) {
						if (!lines[i].trim().startsWith("-------")) {
							if (lines[i].contains("商品") && lines[i].contains("数量")
									|| lines[i].trim().equals("商品")
									|| lines[i].trim().equals("数量")) {
								ts = unit = "";
							} else if (lines[i].startsWith("整单备注：")
									|| lines[i].startsWith("整单备注:")) {
								String note = lines[i].substring(5).trim();
								if (note.contains("收餐人隐私号")
										|| note.contains("需要附带餐具")
										|| note.contains("依据餐量提供")
										|| (note.contains("无需餐具") && note.contains("手机号"))) {
									ts = unit = "";
								} else {
									ts = unit = "";
									bz = note;
								}
								// Resetting j stops item parsing until another separator with
								// three lines after it appears.
								j = 0;
							} else if (!(lines[i].startsWith("桌台:")
									|| lines[i].startsWith("流水号:")
									|| lines[i].startsWith("人数:"))) {
								t = lines[i].trim();
								if (t.startsWith("[移菜]")) {
									// "[移菜]" starts a new item. The item held so far is flushed
									// into dishlist with the quantity last parsed.
									if (!ts.isEmpty()) {
										Dish d2 = new Dish();
										d2.setName(parseStatusPrefix(dish, ts));
										d2.setUnit(unit.trim());
										d2.setQty(dish.getQty());
										d2.setKw(kw);
										d2.setBz(bz);
										dishlist.add(d2);
									}
									kw = unit = bz = "";
									ts = t;
									continue;
								}
								h = t.indexOf(".");
								if (h >= 0 && ts.isEmpty()) {
									ts = t.substring(h + 1).trim();
									if (ts.startsWith("[退]")) {
										ts = ts.substring(3).trim();
										name += "退单";
									}
								} else if (!ts.isEmpty() && unit.isEmpty()
										&& !extractNumber(t).isEmpty()) {
									String isup = extractNumber(t);
									dish.setQty(KdsCenter.parseFloatOrZero(isup));
									h = t.indexOf("/");
									if (h > 0) {
										unit = t.substring(h + 1).trim();
									} else {
										unit = t.substring(
												t.indexOf(isup) + isup.length())
												.trim();
									}
								} else if (t.startsWith("[备注:")) {
									// 备注可跨行，合并到含"]"的行为止
									while (i < lines.length) {
										bz += lines[i].trim();
										if (lines[i].contains("]")) {
											break;
										}
										i++;
									}
								} else if (t.startsWith("-做法")) {
									kw += t.substring(4).trim();
								} else if (t.startsWith("-备注")) {
									bz += t.substring(4).trim();
								} else if (t.startsWith("[退]")) {
									ts = t.substring(3).trim();
									name += "退单";
								} else if (t.startsWith("[赠送]")) {
									ts = t.substring(4).trim();
									bz += "[赠送]";
								} else if (t.startsWith("[")) {
									// 做法可跨行，合并到含"]"的行为止
									while (i < lines.length) {
										kw += lines[i].trim();
										if (lines[i].contains("]")) {
											break;
										}
										i++;
									}
								} else if (t.startsWith("--") && ts.startsWith("[套]")) {
									// The "[套]" set header moves into bz, and the "--" line
									// becomes the item.
									bz += ts + unit;
									ts = t.substring(2);
									unit = "";
								} else if (t.startsWith("--") && ts.startsWith("退-[套]")) {
									bz += ts + unit;
									ts = t.substring(2);
									unit = "";
								} else if (t.startsWith("退菜原因:")) {
									dish.addBz(t.substring(5).trim());
								} else if (t.startsWith("退货理由:")) {
									dish.addBz(t.substring(5).trim());
								} else if (t.equals("份") || t.equals("个")) {
									unit += t;
								} else if (ts.getBytes().length < 16 && t.length() < 2) {
									unit += t;
								} else {
									// 团购套餐名称转为备注
									if (ts.contains("美团") || ts.contains("抖音") || ts.contains("套餐") || ts.contains("人餐")) {
										// A group-buy set name goes to the order note, and item
										// text restarts with this line.
										if (ts.contains("人") || ts.contains("餐") || ts.contains("元")) {
											dish.addBz(ts);
											if (t.startsWith("-")) {
												t = t.substring(1);
											}
											ts = unit = "";
										}
									}
									ts += t;
									// Looks one line ahead. A following line of at most two
									// characters is consumed as the unit, and i skips past it.
									if (lines.length > i + 1 && lines[i + 1] != null && lines[i + 1].trim().length() <= 2) {
										unit += lines[++i].trim();
									}
								}
							}
						}
					} else if (i > end) {
						h = lines[i].indexOf("开单:");
						if (h >= 0) {
							// Takes the 16 characters after "开单:", as in "yyyy/MM/dd HH:mm".
							// Slashes become dashes and ":00" adds seconds. A shorter line throws,
							// and the catch returns 0.
							dish.setTime(lines[i].substring(h + 3, h + 19)
									.trim().replaceAll("/", "-") + ":00");
						} else {
							h = lines[i].indexOf("操作员");
							if (h >= 0) {
								dish.setWaiter(lines[i].substring(h + 4).trim());
							} else {
								h = lines[i].indexOf("打印时间");
								if (h >= 0) {
									dish.setTime(lines[i].substring(h + 5)
											.trim().replaceAll("/", "-"));
								} else {
									h = lines[i].indexOf("整单备注");
									if (h >= 0) {
										dish.addBz(lines[i].substring(h + 5)
												.trim());
									} else {
										h = lines[i].indexOf("退菜原因");
										if (h >= 0) {
											dish.addBz(lines[i].substring(h + 5)
													.trim());
										} else if (lines[i].contains("原桌位:")) {
											p = lines[i].lastIndexOf('-');
											w = lines[i].substring(p + 1).trim();
										} else if (lines[i].contains("转桌位:")) {
											p = lines[i].lastIndexOf('-');
											z = lines[i].substring(p + 1).trim();
										}
									}
								}
							}
						}
					}
				}
				dish.setName(parseStatusPrefix(dish, ts));
				dish.setAmt("");
				dish.setUnit(unit);
				dish.setKw(kw);
				dish.addBz(bz);
				// The last item joins dishlist only when earlier items exist. A single-item order
				// stays in dish alone.
				if (dishlist.size() > 0) {
					dishlist.add(dish);
				}
				dish.getName();
				dish.getKw();
				dish.getBz();
				dish.setDesk(dish.getDesk().replace("预订单", ""));
				dish.setTimeout(findFilterValue(dish.getDesk(), dish.getName()));
				// The checks run in this order. A "[退]" inside a 催菜单 or 起菜单 still takes that
				// branch, because "退单" is only tested afterwards.
				if (name.contains("催菜单")) {
					dish.setFs(54);
					rs = applyStatusToDish(dish, "急", false);
				} else if (name.contains("起菜单")) {
					dish.setFs(57);
					rs = applyStatusToDish(dish, "起", false);
				} else if (name.contains("退单")) {
					// Returns at once, skipping the queueing, changed flag and error logging
					// below.
					return refundDish(dish, null, false);
				} else if (name.contains("取消等叫单")) {
					dish.setFs(50);
					rs = applyStatusToDish(dish, "即", false);
				} else if (name.contains("移菜单")) {
					if (w.isEmpty() || z.isEmpty()) {
						rs = 0;
					} else {
						dish.setDeskid(w);
						dish.setDesk(z);
						rs = transferDishes(dish, dishlist);
					}
				} else if (name.contains("转台单")) {
					if (w.isEmpty() || z.isEmpty()) {
						rs = 0;
					} else {
						dish.setName("");
						dish.setKw("");
						dish.setDesk(z);
						dish.setDeskid(w);
						rs = transferTable(dish);
					}
				} else {
					// Orders of any other kind, and any type not tested above, are checked for
					// duplicates. A duplicate returns 8.
					if (markDuplicate(dish)) {
						errorLog.append("收到重单："
								+ dish.getDishString());
						errorLog.toString();
						rs = 8;
					} else {
						rs = addDish2(dish, null);
					}
				}
			}
			if (rs > 0) {
				// Only fs of 51 or more goes to outputQueue.
				if (dish.getFs() >= 51) {
					outputQueue.offer(dish);
				}
				changed = true;
				if (dish.getFs() < 61 && dish.getName().trim().isEmpty()) {
					errorLog.append("无效菜品KRY：" + dish.getDishString());
				}
			} else {
				errorLog.append("解析失败：KRY" + dish.getDishString());
			}
			return rs;
		} catch (Exception e) {
			errorLog.append("解析错误：KRY" + e.getLocalizedMessage());
			return 0;
		}
	}
}
