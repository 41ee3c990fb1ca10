package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DishMgr {

	public final List<Dish> dishes = new CopyOnWriteArrayList<Dish>();
	public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<Dish>();
	public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<Dish>();

	/**
	 * Parses one printed ticket and dispatches on its first kept line. Returns 0 for a blank
	 * ticket, an unknown header, a failed step or any exception. The single-dish refund branches
	 * return early, so they skip the queueing and logging at the end.
	 */
	public int parseTicket2(String ticket) {
		String[] bzLines = new String[100];
		String[] lines;
		ticket = ticket.trim();
		if (!ticket.trim().equals("")) {
			try {

				lines = ticket.trim().split("\n");
				ticket = "";
				boolean foundTicket = false;
				int cnt = 0;
				for (int i = 0; i < lines.length; i++) {
					// Lines shorter than 2 characters are dropped only until a line containing "单"
					// is seen. After that, every non-blank line is kept. At most 100 lines are
					// kept.
					if (lines[i].length() >= 2 || foundTicket) {
						if (!lines[i].trim().equals("")) {
							ticket += lines[i].trim() + "\n";
							if (lines[i].contains("单"))
								foundTicket = true;
							bzLines[cnt] = lines[i].trim();
							cnt++;
							if (cnt > 99)
								break;
						}
					}
				}

				Dish d = new Dish();
				List<Dish> dishlist = new ArrayList<Dish>();

				// If no line was kept, this is null. The resulting exception is caught below, and
				// the method returns 0.
				String hdr = bzLines[0].trim();
				int resultCode = 4;

				if (hdr.contains("退菜通知")) {
					d.setDesk(bzLines[1].trim());
					String dishName = bzLines[3].trim();
					int qtstart = dishName.indexOf("通知：【");
					int qtend = dishName.indexOf("】退菜");

					if (dishName.contains("整桌退菜")) {
						if (!d.getDesk().equals("")) {
							if (refundDishes(d.getDesk(), d.getBillid(),
									d.getBz())) {
								rebuildDoneView();
								d.setName("整桌退单");
							} else
								resultCode = 0;
							d.setFs(69);
						} else
							resultCode = 0;
					} else if (qtstart >= 0 && qtend > qtstart) {
						d.setName(dishName.substring(qtstart + 4, qtend)
								.trim());
						String qty = extractNumber(dishName.substring(qtend));
						d.setQty(KdsCenter.parseFloatOrZero(qty));
						// 计算单位起始. 得到数量起始，然后偏移数量长度
						d.setUnit(dishName.substring(
								dishName.indexOf(qty) + qty.length()).trim());
						// This bracket format passes false. The "(退)" format below passes true.
						return refundDish(d, null, false);
					} else {
						qtstart = dishName.indexOf("通知：(退)");
						qtend = dishName.indexOf("-");
						int timestart = dishName.lastIndexOf(" ");

						if (qtstart >= 0 && qtend > qtstart && timestart > qtend) {
							// Skips the 6-character marker "通知：(退)". The name runs up to the first
							// "-", and the text after the last space becomes the remark.
							String nameText = dishName.substring(qtstart + 6, qtend)
									.trim();
							// A comma after the first character splits off a flavour. For example,
							// "鱼,微辣" gives the name "鱼" and the flavour "(微辣)".
							int bznamep = nameText.lastIndexOf(",");
							if (bznamep > 0) {
								d.setName(nameText.substring(0, bznamep));
								d.setKw("(" + nameText.substring(bznamep + 1)
										+ ")");
							} else {
								d.setName(nameText);
							}
							String qty = extractNumber(dishName.substring(
									qtend, timestart));

							d.setQty(KdsCenter.parseFloatOrZero(qty));
							// 计算单位起始. 得到数量起始，然后偏移数量长度
							d.setUnit(dishName.substring(dishName.indexOf(qty) + qty.length(), timestart).trim());
							d.setBz(dishName.substring(timestart).trim());
							return refundDish(d, null, true);
						} else
							resultCode = 0;
					}
				} else if (hdr.contains("换台通知单")) {
					// The source desk is taken from the first 【】 on this line, and the target desk
					// from the next 【】 after it. A missing bracket throws, which returns 0.
					int p1 = bzLines[2].indexOf("】") + 1;
					String txt = bzLines[2].substring(p1);
					String desk = bzLines[2].substring(
							bzLines[2].indexOf("【") + 1,
							bzLines[2].indexOf("】"));

					String toDesk = txt.substring(txt.indexOf("【") + 1,
							txt.indexOf("】"));
					if (!desk.equals("") && !toDesk.equals("")) {
						d.setDesk(toDesk);
						d.setDeskid(desk);
						resultCode = transferTable(d);
					} else
						resultCode = 0;
				} else if (hdr.contains("*移菜通知单")) {
					String deskCode = "";
					String toDeskCode = "";
					Dish it = d;

					// At this point cnt is still the number of kept lines, so "i > cnt" cannot
					// hold until the separator line resets cnt. Only lines after the separator are
					// read as dishes.
					for (int i = 1; i < 100; i++) {
						String s = bzLines[i];
						if (s == null)
							break;
						if (s.contains("[CUT]"))
							break;

						s = bzLines[i].trim();
						if (it.getName().equals("") && s.contains("--------------------")) {
							// 分隔线之后为菜品行
							cnt = i;
						} else if (i > cnt) {
							int i2 = i;

							// 数量不在同一行时，与下一行合并
							if (!s.contains(" ") && i2 + 1 < 100) {
								s += " " + bzLines[i2 + 1];
								i2 ++;
							}

							// 提取菜品信息
							int p = s.lastIndexOf(' ');
							if (p > 0) {
								String qty = extractNumber(s.substring(p));

								it.setQty(KdsCenter.parseFloatOrZero(qty));
								// 计算单位起始. 得到数量起始，然后偏移数量长度
								it.setUnit(s
										.substring(s.indexOf(qty) + qty.length())
										.trim());
								it.setName(s.substring(0, p).trim());

							}

							// A line becomes a dish only with a name and a positive quantity.
							// Otherwise the same object is reused for the next line.
							if (!it.getName().equals("") && it.getQty() > 0) {
								dishlist.add(it);
								it = new Dish(d);
							}
							i = i2;

						} else if (s.contains("原始桌台:")) {
							// Skips the 5-character label. If nothing follows the label, the value
							// is read from the next line.
							deskCode = s.substring(s.indexOf("原始桌台:") + 5).trim();
							if (deskCode.equals("")) {
								deskCode = bzLines[i + 1].trim();
							}
						} else if (s.contains("操作人:"))
							d.setWaiter(s.substring(s.indexOf("操作人:") + 4).trim());
						else if (s.contains("目标桌台:")) {
							toDeskCode = s.substring(s.indexOf("目标桌台:") + 5).trim();
							if (toDeskCode.equals("")) {
								toDeskCode = bzLines[i + 1].trim();
							}
						}
					}
					if (!deskCode.equals("") && !toDeskCode.equals("")) {
						d.setDeskid(deskCode);
						d.setDesk(toDeskCode);
						resultCode = transferDishes(d, dishlist);
					} else {
						resultCode = 0;
					}
				} else if (hdr.contains("已结账通知单")) {
					d.setDesk(bzLines[1].trim());
					if (!d.getDesk().equals("")) {
						markDeskState(d.getDesk(), Dish.Status.DONE);
						rebuildDoneView();
						d.setFs(62);
						resultCode = 4;
					} else
						resultCode = 0;
				} else if (hdr.contains("起菜通知单")) {
					d.setDesk(bzLines[1].trim());
					if (bzLines[3].contains("整桌起菜")) {
						String dhd = bzLines[1].trim();
						if (!dhd.equals("")) {
							d.setDesk(dhd);
							d.setFs(67);
							resultCode = updateFsStatus(d, "叫", "起");
						} else
							resultCode = 0;

					} else {
						int qtstart = bzLines[3].indexOf("】");
						d.setName(bzLines[3].substring(bzLines[3]
								.indexOf("通知：【") + 4, qtstart));
						d.setFs(57);
						resultCode = markDishStatus(d, "起", false);
					}
				} else if(hdr.contains("催菜通知单")) {
					d.setDesk(bzLines[1].trim());
					if (!bzLines[3].contains("整桌催菜")) {
						int qtstart = bzLines[3].indexOf("】");
						d.setName(bzLines[3].substring(bzLines[3].indexOf("【") + 1, qtstart));
						String bz = bzLines[3].substring(qtstart + 1).replace("】", "").replace("【", "").trim();
						
						String qty = extractNumber(bz);
						d.setQty(KdsCenter.parseFloatOrZero(qty));
						// 计算单位起始. 得到数量起始，然后偏移数量长度
						d.setUnit(bz.substring(bz.indexOf(qty) + qty.length()).trim());
						d.setFs(54);
						resultCode = applyStatusToDish(d, "急", false);
					} else {
						String desk = bzLines[1].trim();
						if (!desk.equals("")) {
							d.setDesk(desk);
							d.setFs(64);
							// Every status is raised to "急". Only the last call's result decides
							// the return code.
							updateFsStatus(d, "叫", "急");
							updateFsStatus(d, "起", "急");
							resultCode = updateFsStatus(d, "即", "急");
						} else
							resultCode = 0;
					}
				} else if (hdr.contains("制作单") || hdr.contains("加单")) {
					String date = new SimpleDateFormat("yyyy-MM-dd")
					.format(new Date()); // 日期
					Dish it = d;
					// The first two kept lines are not part of the dish data.
					for (int i = 2; i < 100; i++) {
						String s = bzLines[i];
						if (s == null)
							break;
						if (s.contains("[CUT]"))
							break;

						s = s.trim();
						if (s.isEmpty())
							continue;
						if (it.getName().isEmpty() && bzLines[i].contains("--------------------"))
							continue;
						
						// A repeated "制作单" header closes the current dish and starts a new one.
						if (bzLines[i].startsWith("制作单") && !it.getName().equals("")) {
							dishlist.add(it);
							it = new Dish();
							continue;
						}

						// The amount is cut off first, so the remaining text can still match the
						// other labels.
						int p = s.indexOf("金额:");
						if (p >= 0) {
							it.setAmt(s.substring(p + 3).trim());
							s = s.substring(0, p);
						}

						p = s.indexOf("单号:");
						if (p >= 0) {
							it.setBillid(s.substring(p + 3).trim());
						} else if (s.contains(date))
							d.setTime(s);
						else if (s.contains("送单人：")) {
							it.setWaiter(s.substring(
									s.indexOf("送单人：") + 4).trim());
							int pt = s.indexOf("送单人：");
							// The first 19 characters are taken as a yyyy-MM-dd HH:mm:ss
							// timestamp.
							if (pt >= 18 && s.startsWith("20")) {
								it.setTime(s.substring(0, 19));
							}
						} else if (s.contains("点菜员：")) {
							it.setWaiter(s.substring(
									s.indexOf("点菜员：") + 4).trim());
						} else if (s.contains("单号:")) {
							it.setBillid(s.substring(
									s.indexOf("单号:") + 3)
									.trim());
						} else if (s.contains("页码:")) {
							// The name collected so far holds "name quantity-unit". It is split at
							// the first space.
							int tn = it.getName().indexOf(" ");
							if (tn > 0) {
								s = it.getName().substring(tn);
								String qty = extractNumber(s);
								it.setQty(KdsCenter.parseFloatOrZero(qty));
								// 计算单位起始. 得到数量起始，然后偏移数量长度
								it.setUnit(s.substring(s.indexOf(qty) + qty.length()).trim());
								
								it.setName(it.getName().substring(0, tn).trim());
							}
						} else if (s.contains("人)")) {
							// 格式为桌台(人数人)
							int pa = s.indexOf('(');
							if (pa > 0) {
								it.setDesk(s.substring(0, pa).trim());
								it.setPerson(s.substring(pa + 1,s.indexOf("人)")));
							}
						} else if (it.getTime().isEmpty() && s.contains(":")
								&& s.contains("-")) {
							// A line shorter than 19 characters throws here, and the whole ticket
							// returns 0.
							String tim = s.substring(0, 19);
							it.setTime(tim.trim());
						} else if (it.getDesk().isEmpty()
								&& !it.getWaiter().isEmpty()) {
							// The first unclaimed line after the waiter is known becomes the desk.
							it.setDesk(s);
						} else if (s.contains("数量:")) {
							String qty = extractNumber(s);
							it.setQty(KdsCenter.parseFloatOrZero(qty));
							// 计算单位起始. 得到数量起始，然后偏移数量长度
							it.setUnit(s.substring(s.indexOf(qty) + qty.length()).trim());
						} else if (bzLines[i].contains("配菜:")) {
							int pt = s.indexOf("配菜:");
							it.setKw(it.getKw() + "\n [配]" + s.substring(pt + 3).trim());
						} else if (bzLines[i].contains("备注:")) {
							it.addBz(" " + s.substring(s.indexOf("备注:") + 3).trim());
						} else {
							if (bzLines[i].contains("CODE:") && i < 100) {
								i++;
								it.setId(KdsCenter.parseLongOrZero(extractDigits(bzLines[i].trim())));
								continue;
							}
							
							// substring(4) drops the 4-character prefix. Urgent sets fs 4, and the
							// wait markers set fs 1.
							if (s.startsWith("(加急)")) {
								it.setFs(4);
								s = s.substring(4).trim();
							} else if (s.startsWith("(等叫)")) {
								it.setFs(1);
								s = s.substring(4).trim();
							} else if (s.contains("加急")) {
								it.setFs(4);
								s = s.replace("加急", "").trim();
							} else if (s.contains("等叫")) {
								it.setFs(1);
								s = s.replace("等叫", "").trim();
							} else if (s.contains("凉起热等")) {
								it.setFs(1);
								it.addBz("凉起热等 ");
								s = s.replace("凉起热等", "").trim();
							} else if (s.contains("补打不制作")) {
								it.setFs(1);
								it.addBz("补打不制作 ");
								s = s.replace("补打不制作", "").trim();
							}

							// Dish text is parsed only once a desk is known and no name is set
							// yet. Any later text goes to the remark.
							if (it.getName().isEmpty() && !it.getDesk().isEmpty()) {
								// 菜品行格式: 名称(口味) 数量单位
								if (s.length() > 1) {
									p = s.lastIndexOf(' ');
									if (p > 0) {
										String qty = extractNumber(s.substring(p));
										it.setQty(KdsCenter.parseFloatOrZero(qty));
										// 计算单位起始. 得到数量起始，然后偏移数量长度
										it.setUnit(s.substring(s.indexOf(qty)
												+ qty.length()).trim());
										s = s.substring(0, p);
									}
									p = s.lastIndexOf('(');
									// Requiring p > 0 keeps a line that starts with "(" entirely
									// in the name.
									if (p > 0) {
										it.setName(it.getName() + s.substring(0, p).trim());
										it.setKw(s.substring(p).trim());
									} else {
										it.setName(it.getName() + s.trim());
									}
								}
							} else {
								it.addBz(s.trim());
							}

						}
					}

					// Adds the last dish unless a "制作单" line already added it.
					if (!dishlist.contains(it))
						dishlist.add(it);

					resultCode = addDish2(d, dishlist);
				} else
					resultCode = 0;

				if (resultCode <= 0) {
					errorLog.append("解析CMM失败：").append(d.getDishString());
				} else {
					// Only notices with fs 51 or above are queued for output and mark the data as
					// changed.
					if (d.getFs() >= 51) {
						outputQueue.offer(d);
						changed = true;
					}
					// Whole-table notices (fs 61 and up) carry no dish name, so they are exempt
					// from this check.
					if (d.getFs() < 61 && d.getName().trim().isEmpty()) {
						 errorLog.append("无效菜品CMM：").append(d.getDishString());
					} else {
						if (d.getName().contains("-----------")) {
							 errorLog.append("总单忽略!").append( d.getDishString());
						}
					}
				}
				return resultCode;
			} catch (Exception e) {
				errorLog.append("解析CMM错误：").append(e.getLocalizedMessage());
				return 0;
			}
		} else
			return 0;
	}

	public void setPollInterval(int seconds) {
		timeoutMinutes = seconds;
	}

	public boolean ready = false;
	public boolean autoAdvance = false;
	public String lastMessage = "";
	public String lastBillId = "";
	public int timeoutMinutes = 15;
	public int overtimeMinutes = 45;
	public String atWord = "at";

	public boolean changed = false;
	/**
	 * Moves every active dish from srcDesk to destDesk, tags its remark and resets isPost to 0.
	 * Returns false when no dish was on srcDesk.
	 */
	public boolean mergeDesk(final String srcDesk, final String destDesk) {
		boolean found = false;
		for (Dish e : activeDishes2) {
			if (e.getDesk().equals(srcDesk)) {
				e.setDesk(destDesk);
				e.addBz("  " + srcDesk + "-并台");
				e.setIsPost(0);
				found = true;
			}
		}

		return found;
	}
	public final Queue<Dish> retryQueue = new ConcurrentLinkedQueue<Dish>();

	public StringBuffer errorLog = new StringBuffer();

	
}
