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

/**
 * 用于存放管理KDS点菜记录
 * 
 */

public class DishMgr {

	public static int dishSeq;
	public static boolean debugEnabled2;
	public static boolean cloudSyncEnabled2;
	public static boolean globalFlag;
	public KDSMode mode;
	public int timeoutMinutes2 = 15;
	public boolean autoPrint2 = false;
	public boolean flagF = false;
	public boolean autoAdvance = false;
	public boolean ready = false;
	public String orderType = "no";
	public int alertMinutes = 15;
	public int warnMinutes = 5;
	public String lastMessage = "";
	public boolean billingMode = false;
	public String lastBillId = "";
	public int sequence = 0;
	public int countR = 1;
	public String atWord = "at";

	/**
	 * Copy-on-write lists can be iterated while other threads add or remove entries.
	 */
	public final List<Dish> activeDishes = new CopyOnWriteArrayList<Dish>();
	public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<Dish>();
	public final List<Dish> finishedDishes = new CopyOnWriteArrayList<Dish>();

	public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<Dish>();
	public final List<Dish> tempDishes = new ArrayList<Dish>();
	public final List<Dish> historyDishes = new ArrayList<Dish>();
	public boolean changed = false;
	public boolean viewChanged = false;
	public StringBuffer errorLog = new StringBuffer();

	public enum KDSMode {
		PRE, COOK, ALL, BILL;
	}

	public void setWarnTime(int min) {
		this.warnMinutes = min;
	}

	public final int addDish2(Dish dish,List<Dish> list) {
		
		// flagF marks every dish RIGHT. autoPrint2 does the same in BILL mode, and in other modes
		// for every dish except those with Fs 1.
		if(flagF){
			dish.setState(Dish.Status.RIGHT);
			dish.setDoing_time(System.currentTimeMillis());
			
		}else if(autoPrint2){
			if(mode == KDSMode.BILL){
				dish.setState(Dish.Status.RIGHT);
				dish.setDoing_time(System.currentTimeMillis());
			}else{
				if(dish.getFs()!=1){
					dish.setState(Dish.Status.RIGHT);
					dish.setDoing_time(System.currentTimeMillis());
				}
			}
			
		}
		if(KdsCenter.account.equals("9306116")){
			dish.setbFwd(1);
		}
		int applyFoodRules = applyFoodRules(dish);
		// A rule result of -1 returns 8 before the dish is listed or numbered. The state changes
		// above have already been applied.
		if(applyFoodRules==-1){return 8;}
		// A list of 0 or 1 entries is handled as a single dish. Otherwise each entry yields its
		// own copy of the dish, with its own receive time.
		if(list!=null&&list.size()>1){
			for(Dish d:list){
				Dish clone = new Dish(dish);
				clone.setName(d.getName());
				clone.setUnit(d.getUnit());
				clone.setQty(d.getQty());
				clone.setOrg_qty(d.getQty());
				clone.newReceiveTime();
				clone.setFs(d.getFs());
				this.parseRemark(clone, d.getKw());
				// The age cut-off applies only when sequence is above 30. Older dishes go straight
				// to finishedDishes as INVALID.
				if(this.sequence>30&&clone.getOrderDuration()>this.sequence){
					clone.setState(Dish.Status.INVALID);
					this.finishedDishes.add(clone);
				}else{
					// A positive incoming sn is kept; otherwise the next countR value is used.
					if (d.getSn() > 0) {
						clone.setSn(d.getSn());
					} else {
						clone.setSn(countR++);
					}
					
					this.addDish(clone, false);
				}
				d.getSn();
			}
		}else{
			if(this.sequence>30&&dish.getOrderDuration()>this.sequence){
				dish.setState(Dish.Status.INVALID);
				this.finishedDishes.add(dish);
			}else{
				if (dish.getSn() == 0)
					dish.setSn(countR++);
				addDish(dish, false);
			}
			dish.getSn();
		}
		markDirty();	
		changed = true;
		return 2;
	}

	/**
	 * 获取待发送队列
	 */
	public Queue<Dish> getOutboundQueue() {
		return this.outputQueue;
	}

	/**
	 * 解析备注字符串，设置菜品的动作标记和备注
	 * 
	 * @param result
	 * @param kw
	 */
	public final void parseRemark(Dish result, String kw) {
		// An empty kw is processed only in "ewh" mode, because that branch reads the dish name
		// rather than kw.
		if(!kw.isEmpty()||this.atWord.equals("ewh")){
			int k;
			if (this.atWord.equals("tc")) {
				// 已经有状态的菜品不改
				if (result.getFs() != 11 && result.getFs() != 12 && result.getFs() != 1) {
					result.setFs(0);
				}

				// Only the first matching keyword applies.
				if (kw.contains("加急")) {
					result.setFsStr("急");
					kw = kw.replace("加急", "");
				} else if (kw.contains("叫起")) {
					result.setFsStr("叫");
					kw = kw.replace("叫起", "");
				} else if (kw.contains("等叫")) {
					result.setFsStr("叫");
					kw = kw.replace("等叫", "");
				} else if (kw.contains("慢起")) {
					result.setFsStr("慢");
					kw = kw.replace("慢起", "");
				} else if (kw.contains("即起")) {
					result.setFsStr("即");
					kw = kw.replace("即起", "");
				}

				k = kw.indexOf("做法：");
				// k + 3 skips the three-character "做法：" label. kw changes only when that label is
				// present.
				if (k >= 0) {
					result.setKw(kw.substring(k + 3).trim());
				}
			} else if(this.atWord.equals("ewh")){
				String name = result.getName();
				if(name.contains("(待)")){
					result.setFsStr("叫");			
					name = name.replace("(待)", "");
					
				}
				if(name.contains("(加)")){
					name = name.replace("(加)", "");
				}
				if(name.contains("(催)")){
					name = name.replace("(催)", "");
				}
				if(name.contains("(退)")){
					name = name.replace("(退)", "");
				}
				// The name is kept as it was if stripping the tags leaves nothing.
				if(!name.equals("")){
					result.setName(name);					
				}
			}else if (this.atWord.equals("ys")) {
				if (kw.contains("加急")) {
					result.setFsStr("急");
				} else if (kw.contains("等叫")) {
					result.setFsStr("叫");
					result.setKw(kw.replace("等叫", ""));
				} else {
					result.setKw(kw);
				}
			} else {
				if (kw.contains("加急")) {
					result.setFsStr("急");
				} else if (kw.contains("(叫起)")) {
					result.setFsStr("叫");
					result.setKw(kw.replace("(叫起)", ""));
				} else if (kw.contains("(等叫)")) {
					result.setFsStr("叫");
					result.setKw(kw.replace("(等叫)", ""));
				} else if (kw.contains("(叫来)")) {
					result.setFsStr("叫");
					result.setKw(kw.replace("(叫来)", ""));
				} else if (kw.contains("慢起")) {
					result.setFsStr("慢");
				} else {
					result.setKw(kw);
				}			
			}	
		}			
	}

	/**
	 * 设置超时提醒的分钟数
	 * 
	 * @param min
	 */
	public void setTimeoutLimit(int min) {
		this.alertMinutes = min;
	}

	/**
	 * 更新指定桌台所有菜品的动作标识
	 * 
	 * @param actionDish
	 * @param actionStr
	 */
	public void updateDeskStatus(Dish actionDish, String actionStr) {
		for (Dish item : this.activeDishes) {
			if (item.getDesk().equals(actionDish.getDesk())) {				
				// A held dish moves to Fs 7, and actionStr becomes "起". Later dishes on the same
				// desk in this loop then match none of the branches.
				if (item.getFs() == 1 && (actionStr.equals("急") || actionStr.equals("起"))) {
					item.setFs(7);
					actionStr = "起";
				} else if (actionStr.equals("急")) {
					item.setFs(4);
				} else if (actionStr.equals("停")) {
					item.setFs(1);
				} else if (actionStr.equals("慢")) {
					item.setFs(1);
				} else if (actionStr.equals("叫")) {
					item.setFs(1);
				}
			}
		}
	}

	/**
	 * 获取退菜待处理列表
	 */
	public List<Dish> getRefundDishes() {
		return this.activeDishes2;
	}

	/**
	 * 解析 MT 电文消息，根据消息类型执行换台、并台、菜品增删改等操作
	 * 
	 * @param mt 电文内容
	 * @return 2=新增菜品或换台并台，4=已更新现有菜品，8=菜品未处理，0=解析失败
	 */
	public int parseOrderMessage(String mt) {
		mt.trim();
		if (!mt.trim().equals("")) {
			try {
				String[] part = mt.trim().split("\n");
				Dish dish = new Dish();
				String ticketLine = "";
				String extraLines = "";
				int i = 0;
				for (i = 0; i < part.length; i++) {
					int k = part[i].indexOf("桌 名：");
					if (k >= 0) {
						dish.setDesk(part[i].substring(k + 4).trim());
						break;
					}
					// Lines are appended to ticketLine with no separator until it contains "单".
					// After that they go to extraLines, so the ticket type can be found across
					// wrapped header lines.
					if (ticketLine.contains("单")) {
						extraLines += part[i].trim();
					} else
						ticketLine += part[i];

					k = part[i].indexOf("流水号：");
					// The serial number is used as the desk only when no "桌 名：" line came first.
					if (k >= 0 && dish.getDesk().equals("")) {
						dish.setDesk(part[i].substring(k + 4).trim());
						break;
					}
					if (part[i].indexOf("【转菜单】") >= 0) {
						break;
					}
				}
				// 未找到单头结束行时从头解析
				if (i >= part.length) {
					i = 0;
				}

				String origDesk = "";
				String targetDesk = "";
				// The scan stops at the column header line ("品名"). i is left pointing at it, so
				// body parsing begins on the next line.
				for (int j = i + 1; j < part.length; j++) {
					int k = part[j].indexOf("品名");
					if (k >= 0) {
						i = j;
						break;
					}

					k = part[j].indexOf("账单号");
					if (k >= 0) {
						dish.setBillid(part[j].substring(k + 4).trim());
						i = j;
					}
					k = part[j].indexOf("账 单 号：");
					if (k >= 0) {
						dish.setBillid(part[j].substring(k + 4).trim());
						i = j;
					}
					k = part[j].indexOf("下单时间");
					if (k >= 0) {
						String tempdate = part[j].substring(k + 5).trim();
						String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
						if (tempdate.length() == 11) {
							// An 11-character time such as "MM-dd HH:mm" is completed with the
							// current year and seconds. The result is yyyy- + "MM-dd HH:mm" +
							// ":ss", which is 19 characters.
							dish.setTime(timeStr.substring(0, 5) + tempdate + timeStr.substring(16));
						} else if (tempdate.length() == 19) {
							dish.setTime(tempdate);
						} else {
							dish.setTime(timeStr);
						}
						i = j;
					}
					k = part[j].indexOf("消费人数");
					if (k >= 0) {
						// The value ends at the next space after the label. If there is no space,
						// the rest of the line is taken.
						int t = part[j].indexOf(" ", k + 5);
						if (t > k) {
							dish.setPerson(extractNumber(part[j].substring(k + 5, t).trim()));
						} else
							dish.setPerson(extractNumber(part[j].substring(k + 5).trim()));
						i = j;
					}
					k = part[j].indexOf("服务员");
					if (k >= 0) {
						int t = part[j].indexOf(" ", k + 4);
						if (t > k) {
							dish.setWaiter(part[j].substring(k + 4, t).trim());
						} else
							dish.setWaiter(part[j].substring(k + 4).trim());
						i = j;
					}
					k = part[j].indexOf("原 台：");
					if (k >= 0) {
						origDesk = part[j].substring(k + 4).trim();
					}
					k = part[j].indexOf("目标台：");
					if (k >= 0) {
						targetDesk = part[j].substring(k + 4).trim();
					}
				}
				dish.getDesk();
				dish.getWaiter();

				int b = 0;
				String remark = "";
				String name = "";
				int start = 0;
				String unit = "";
				String amt = "";
				// A table change or merge needs both the source and target desk. Without both, the
				// result is 0.
				if (ticketLine.contains("换台单")) {
					if (origDesk.equals("") || targetDesk.equals("")) {
						b = 0;
					} else {
						if (changeDesk(origDesk, targetDesk)) {
							rebuildDoneView();
						}
						dish.setDesk(targetDesk);
						dish.setDeskid(origDesk);
						dish.setFs(71);
						b = 2;
					}
				} else if (ticketLine.contains("并台单")) {
					if (origDesk.equals("") || targetDesk.equals("")) {
						b = 0;
					} else {
						if (mergeDesk(origDesk, targetDesk)) {
							rebuildDoneView();
						}
						dish.setDesk(targetDesk);
						dish.setDeskid(origDesk);
						dish.setFs(72);
						b = 2;
					}
				} else if (ticketLine.contains("叫起整单")) {
					if (dish.getDesk().equals("")) {
						b = 0;
					} else {
						changeFsStr(dish.getDesk(), "叫", "起");
						b = 4;
						rebuildDoneView();
						dish.setFs(67);
					}
				} else if (ticketLine.contains("整桌催菜单")) {
					if (dish.getDesk().equals("")) {
						b = 0;
					} else {
						changeFsStr(dish.getDesk(), "叫", "急");
						changeFsStr(dish.getDesk(), "起", "急");
						changeFsStr(dish.getDesk(), "即", "急");
						this.rebuildDoneView();
						dish.setName("整桌催菜");
						dish.setFs(64);
						b = 4;
					}

				} else if (ticketLine.contains("退菜整单")) {
					if (dish.getDesk().equals("")) {
						b = 0;
					} else {
						if (refundDishes(dish.getDesk(), dish.getBillid(), dish.getBz())) {
							rebuildDoneView();
							dish.setName("整桌退单");
							b = 4;
						} else {
							b = 0;
						}
						dish.setFs(69);
					}
				} else if (ticketLine.contains("催菜单") || ticketLine.contains("转菜单") || ticketLine.contains("加菜分单")
						|| ticketLine.contains("点菜分单") || ticketLine.contains("退菜单") || ticketLine.contains("叫起分单")) {

					// 正文结束行，第二条分隔线之后为单尾
					int endLine = part.length;
					// Skips the column header line.
					i++;
					for (; i < part.length; i++) {
						String temp = part[i];
						if (temp == null)
							break;
						
						// 取出订单正文
						int k = temp.indexOf("------------");
						// The first separator opens the body only if at least 3 lines follow it.
						// Every later separator moves endLine, so the tail starts after the last
						// one.
						if (k >= 0 && start == 0 && ((part.length - i) >= 3)) {
							start = i;
						} else if (k >= 0 && start > 0) {
							endLine = i;
						} else if (start > 0 && i < endLine && part[i].contains("备注：")) {
							k = part[i].indexOf("备注");
							if (k >= 0) {
								remark = part[i].substring(k + 3).trim();
							}
						} else if (start > 0 && i < endLine && !part[i].trim().equals("")) {
							String temp2 = part[i].trim();
							// Body lines are taken in order: the first non-empty line is the name,
							// then the first nonzero number is the amount, then the first line
							// containing a number gives qty and unit. Any further lines extend the
							// name, or the remark once one exists.
							if (name.equals("")) {
								name = temp2;
							} else if (amt.equals("") && KdsCenter.parseFloatOrZero(temp2) != 0.0f) {
								amt = temp2;
							} else if (unit.equals("") && !extractNumber(temp2).equals("")) {
								String numberStr = extractNumber(temp2);
								dish.setQty(KdsCenter.parseFloatOrZero(numberStr));
								// The unit is whatever follows the number string. For example, if
								// the number string is "2" in "2份", the unit is "份".
								k = temp2.indexOf(numberStr) + numberStr.length();
								unit = temp2.substring(k).trim();
							} else {
								if (remark.equals(""))
									name += temp2;
								else
									remark += temp2;
							}
						} else if (i > endLine) { // 解析单尾部分
							k = part[i].indexOf("整单备注：");
							if (k >= 0) {
								dish.addBz(" " + part[i].substring(k + 5));
							}
							k = part[i].indexOf("退菜原因：");
							if (k >= 0) {
								dish.addBz(" " + part[i].substring(k + 5));
							}
							k = part[i].indexOf("划菜码：");
							if (k >= 0) {
								dish.setId(KdsCenter.parseLongOrZero(part[i].substring(k + 3).trim()));
							}
						}
					}

					// A trailing parenthesised part is parsed as remark keywords. A name that
					// starts with '(' is left whole.
					int kwIndex = name.lastIndexOf('(');
					if (kwIndex > 0) {
						this.parseRemark(dish, name.substring(kwIndex).trim());
						name = name.substring(0, kwIndex).trim();
					}
					int freeIndex = name.lastIndexOf('[');
					String freeStr = "";
					int freeIndex2 = name.lastIndexOf(']');
					// A bracketed suffix is kept with its brackets as kw. For example, "X[Y]"
					// becomes name "X" and kw "[Y]". This applies only when '[' is past index 0
					// and ']' comes after it.
					if (freeIndex2 > freeIndex && freeIndex > 0) {
						freeStr = name.substring(freeIndex, freeIndex2 + 1).trim();
						name = name.substring(0, freeIndex).trim();
					}

					dish.setName(name);
					dish.setAmt(amt);
					dish.setUnit(unit);
					dish.setKw(freeStr);
					dish.addBz(remark);
					name = dish.getName();
					freeStr = dish.getKw();

					dish.setDesk(dish.getDesk().replace("预订单", ""));
					dish.setTimeout(findFilterValue(dish.getDesk(), dish.getName()));
					// 处理催菜 |退菜
					if (ticketLine.contains("催菜单")) {
						dish.setFs(54);
						Dish item = findActiveDish(dish.getDesk(), dish.getName());
						if (item != null) {
							this.updateFsStr(item, "急");
							rebuildDoneView();
							b = 4;
						} else {
							b = 0;
						}

					} else if (ticketLine.contains("退菜单")) {
						// Refund quantities are carried as negative values.
						float tempqty = 0f - dish.getQty();
						String tempunit = dish.getUnit();
						dish.setFs(59);
						if (!refund("",dish.getDesk(), dish.getName(), tempqty,
										tempunit, dish.getBz(),0)) {
							if (isPrintEnabled() && findDoneDish(dish.getDesk(), dish.getName(), tempqty, tempunit) != null) {
								Dish temp2 = new Dish(dish);
								temp2.setQty(tempqty);
								outputQueue.offer(temp2);
								dish.setFs(9);
								dish.setState(Dish.Status.RIGHT);
								dish.setName(dish.getName() + "-" + dish.getBz());
								dish.setBz("");
								mergeUnionDish(dish);
								this.activeDishes2.add(dish);
								b = 2;
							} else {
								dish.setQty(tempqty);
								b = 8;
							}
						} else {
							dish.setQty(tempqty);
							rebuildDoneView();
							b = 4;
						}
					} else if (ticketLine.contains("叫起分单")) {
						dish.setFs(57);
						Dish orgdish = findCallingDish(dish.getDesk(), dish.getName());
						if (orgdish != null) {
							if (dish.getFs() == 0)
								this.updateFsStr(orgdish, "起");
							else
								this.updateFsStr(orgdish, dish.getFsStr());
							orgdish.setDuration(0);
							rebuildDoneView();
							b = 4;
						} else {
							b = 0;
						}
					} else if (ticketLine.contains("转菜单")) {
						dish.setFs(70);
						Dish orgdish = findActiveDish(origDesk, dish.getName());
						if (orgdish != null) {
							orgdish.addBz("  " + origDesk + "-转台");
							orgdish.setDeskid(origDesk);
							orgdish.setDesk(targetDesk);
							orgdish.setIsPost(0);
							rebuildDoneView();
							b = 4;
						} else {
							b = 0;
						}

					}else {
						b = addDish2(dish,null);
					}
				}else {
					b = 0;
				}
				if(b>0){
					// Only messages whose Fs ends up at 51 or above are queued for output. A
					// result of 0 is logged as a parse failure.
					if(dish.getFs()>=51){
						outputQueue.offer(dish);
					}					
					changed = true;
					if(dish.getFs()<61&&dish.getName().trim().equals(""))
						this.errorLog.append("无效菜品MT：").append(dish.getDishString());
					return b;
				}
				this.errorLog.append("解析MT失败：").append(dish.getDishString());
				return b;
			} catch (Exception ex) {
				this.errorLog.append("解析MT错误：").append(ex.getLocalizedMessage());
				return 0;
			}
		}
		return 0;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
		
	}

	/**
	 * 将原台所有菜品转移到目标台
	 * 
	 * @param dish
	 * @return
	 */
	public final int transferTable(Dish dish) {
		int b = 0;
		// Returns 2 when dishes moved, otherwise 8. Fs is set to 71 in both cases.
		if (changeDesk(dish.getDeskid(), dish.getDesk())) {
			rebuildDoneView();
			b = 2;
		} else {
			b = 8;
		}
		dish.setFs(71);
		return b;
	}

	/**
	 * 获取历史记录中指定的菜品
	 * @param index
	 * @return
	 */
	public Dish getHistoryDish(int index) {
		// Out-of-range indexes return null.
		if (index >= 0 && index < historyDishes.size()) {
			return historyDishes.get(index);
		}
		return null;
	}

}
