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
 * Turns printed kitchen ticket text into Dish records. Dishes with fs of 51 or more go to
 * outputQueue, which is a concurrent queue so another thread can drain it. Parse failures are
 * appended to errorLog rather than thrown.
 */
public class DishMgr {
	public boolean ready = false;
	public String lastMessage = "";
	public String lastBillId = "";
	public int sequence = 0;
	public	String atWord = "at";
	public final List<Dish> dishes = new CopyOnWriteArrayList<>();
	public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<>();
	public final Queue<Dish> retryQueue = new ConcurrentLinkedQueue<>();
	public boolean changed = false;
	public static int dishSeq;
	public StringBuffer errorLog = new StringBuffer();
	
	
	// Parses an HLL ticket text and applies the resulting dish or desk action
	public int parseOrder(String orderStrOrig) {
		// Holds at most 16 non-blank lines, so slots 16 to 19 stay null. The later loops stop on
		// that null.
		String []lines = new String[20];
		int i3=-1;
		int i = 0;
		int lineNum = 0;
		int i2 =0;
		String orderStr = "";

		if(orderStrOrig.trim().isEmpty()) return 0;
		
		try {
			String []lines2 = orderStrOrig.trim().split("\n");
			lineNum = 0;
			for(String line:lines2) {
				if(line.trim().isEmpty()) continue;
				orderStr += line.trim() + "\n";
				lines[lineNum] = line.trim();
				// i3 ends as the index of the last line with a dine-in, takeaway or pickup
				// heading. The line above it is taken as the desk.
				if(line.contains("制作单-外卖") || line.contains("制作单-堂食") || line.contains("制作单-自提")){
					i3 = lineNum;
				}
				lineNum++;
				if(lineNum>15) break;
			}
			
			Dish dish = new Dish();
			
			String orderType = lines[0];
			String deskid = "", desk="";
			for(i=0;i<lineNum-1;i++) {
				if(lines[i].equals("桌台:")) dish.setDesk(lines[i+1]);
				if(lines[i].equals("人数:")) {
					dish.setPerson(lines[i+1]);
					if(dish.getDesk().isEmpty()) dish.setDesk(lines[i-1]);
				}
				if(lines[i].equals("打印时间:")) dish.setTime(lines[i+1]);
				if(lines[i].equals("下单人:")) dish.setWaiter(lines[i+1]);
				if(lines[i].equals("账单号:")) dish.setBillid(lines[i+1]);
				
				if(lines[i].startsWith("-------------")) {
					if(dish.getDesk().isEmpty()) dish.setDesk(lines[i-1]);
				}
				int i4 = lines[i].indexOf("换到");
				if(i4>0 && lines[i].startsWith("由桌台")) {
					deskid = lines[i].substring(3, i4).trim();
					desk = lines[i].substring(i4+2);
				}
				i4 = lines[i].indexOf("转到桌台");
				if(i4>0 && lines[i].startsWith("桌台")) {
					deskid = lines[i].substring(2, i4).trim();
					desk = lines[i].substring(i4+4);
				}
				i4 = lines[i].indexOf("】换到【");
				if(i4>0 && lines[i].startsWith("由桌台【")) {
					deskid = lines[i].substring(4, i4).trim();
					// The prefix "由桌台【" and the separator are 4 characters each. The trailing
					// bracket is cut off.
					desk = lines[i].substring(i4+4,lines[i].length()-1);
				}
				i4 = lines[i].indexOf("】并到【");
				if(i4>0 && lines[i].startsWith("由桌台【")) {
					deskid = lines[i].substring(4, i4).trim();
					desk = lines[i].substring(i4+4,lines[i].length()-1);
				}
				if(lines[i].startsWith("结账单")) {
					orderType = lines[i];
				}
			}
			// i0 is the line holding the bill number and order time; the item table is read from
			// the line after it.
			int i0 = 2;
			if(i3>0) {
				dish.setDesk(lines[i3-1].trim());
				i = lines[i3].indexOf('-');
				if(i>0) dish.setCate(lines[i3].substring(0, i));
				orderType = lines[i3];
				for(int b=0;b<i3-1;b++) {
					if(lines[b].startsWith("单注:")) dish.addBz(lines[b].substring(3).trim());
					else dish.addBz(lines[b].trim());
				}
				i0=i3+2;
			}else if(lines[0].contains("转菜单")) {
				i = lines[1].indexOf('-');
				if(i>0) dish.setCate(lines[1].substring(0, i));
				String ct = lines[3].trim() +lines[4].trim();
				i = ct.indexOf("【《");
				int i1 = ct.indexOf("》】");
				i2 = ct.indexOf("转菜到");
				if(i>=0 && i2>i) {
					deskid = ct.substring(i+2,i2).trim();
					if(i1>i2) {
						desk = ct.substring(i2+3,i1).trim();
					}
					else {
						desk = ct.substring(i2+3).trim();
					}
				}
				i0=4;
			}else if(lines[0].contains("《并台单》制作单")) {
				i = lines[1].indexOf('-');
				if(i>0) dish.setCate(lines[1].substring(0, i));
				i = lines[3].indexOf("单号:");
				if(i>=0) dish.setBillid(lines[3].substring(i+3).trim());
				String ct = lines[5].trim() + lines[6].trim();
				i = ct.indexOf("《");
				int i1 = ct.indexOf("》");
				i2 = ct.indexOf("并台到");
				if(i>=0 && i2>i) {
					deskid = ct.substring(i+1,i2).trim();
					if(i1>i2) {
						desk = ct.substring(i2+3,i1).trim();
					}
					else {
						desk = ct.substring(i2+3).trim();
					}
				}
				i0= 6;
			}else if(lines[0].contains("换台单")) {
				i = lines[1].indexOf('-');
				if(i>0) dish.setCate(lines[1].substring(0, i));
				i = lines[3].indexOf("单号:");
				if(i>=0) dish.setBillid(lines[3].substring(i+3).trim());
				String ct = lines[5].trim() + lines[6].trim();
				i = ct.indexOf("《");
				int i1 = ct.indexOf("》");
				i2 = ct.indexOf("换台到");
				if(i>=0 && i2>i) {
					deskid = ct.substring(i+1,i2).trim();
					if(i1>i2) {
						desk = ct.substring(i2+3,i1).trim();
					}
					else {
						desk = ct.substring(i2+3).trim();
					}
				}
				i0=6;
			}else if(lines[0].contains("退菜单")){
				i = lines[1].indexOf(' ');
				if(i>0) {
					String tcls = lines[1].substring(i+1).trim();
					dish.setDesk(lines[1].substring(0,i));
					i = tcls.indexOf(' ');
					if(i>0) {
						dish.setCate(tcls.substring(0,i));
					}
				}
				i0 = 3;
			}else if(lines[0].contains("叫起单")||lines[0].contains("《催菜单》制作单")){
				i = lines[1].indexOf("桌号:");
				i2 = lines[1].indexOf(' ',i);
				if(i2 > i && i >=0) {
					String ct = lines[1].substring(i2+1).trim();
					dish.setDesk(lines[1].substring(i+3,i2));
					i = ct.indexOf(' ');
					if (i>0) {
						dish.setCate(ct.substring(0,i));
					}
				}
			}else if (lines[0].contains("催叫单")){
				i = lines[1].indexOf("桌号:");
				i2 = lines[1].indexOf("人数:",i);
				if(i2>i && i>=0) {
					dish.setDesk(lines[1].substring(i+3, i2).trim());
					dish.setPerson(lines[1].substring(i2+3).trim());
				}
			}
			String ct = lines[i0];
			if(ct != null){
				i = ct.indexOf("单号:");
				i2 = lines[i0].indexOf("落单时间:");
				// Reuses i3 as the position of "人数:" on the bill line; its heading index is no
				// longer needed after this point.
				i3 = lines[i0].indexOf("人数:");
				if(i>=0 && i2>i) dish.setBillid(lines[i0].substring(i+3,i2).trim());
				else if(i3>0) dish.setBillid(lines[i0].substring(i+3,i3).trim());
				else if(i>=0) dish.setBillid(lines[i0].substring(i+3).trim());
				if(i2>=0 && i3>i2) dish.setTime(lines[i0].substring(i2+5,i3).trim());
				else if(i2>=0) dish.setTime(lines[i0].substring(i2+5).trim());
				if(i3 > 0) dish.setPerson(lines[i0].substring(i3+3).trim());
			}
			// The order time may sit on its own line after the bill line. In that case i0 moves
			// past it.
			i = i0+1;
			ct = lines[i];
			if(ct != null) {
				if(ct.startsWith("落单时间")) {
					dish.setTime(lines[i].substring(5).trim());
					i0=i;
				}
			}
			// A short time such as "12:30" is taken as today's time and becomes "yyyy-MM-dd
			// 12:30:00".
			if(!dish.getTime().isEmpty() && dish.getTime().length() < 7) {
				dish.setTime(new SimpleDateFormat("yyyy-MM-dd ").format(new Date()) + dish.getTime()+":00");
			}
			dish.getDesk();
			dish.getTime();

			int result;
			// A checkout ticket with a desk closes the whole desk and returns straight away. It
			// skips outputQueue and errorLog.
			if(orderType.contains("结账单") || orderType.contains("结帐单")) {
				if(!dish.getDesk().isEmpty()) {
					markDeskState(dish.getDesk(),Dish.Status.DONE);
					rebuildDoneView();
					dish.setFs(62);
					changed = true;
					return 4;
				}
				result = 0;
			}else if(orderType.contains("制作单") ||orderType.contains("转菜单") || orderType.contains("叫起单")||orderType.contains("起菜单")||orderType.contains("换台单") ||orderType.contains("并台单")||orderType.contains("催叫单")||orderType.contains("催菜单")||orderType.contains("退菜单")){
				i0++;
				Dish newDish = null;
				int tableEnd = 20;
				int tail = 0;
				float qty = 0;
				String unit2 = "";
				String lastName = "";
				List<Dish> restdish = new ArrayList<Dish>();
				// Item rows lie between the first dashed line, which sets tail, and a later dashed
				// line, which sets tableEnd. tail is set only when at least 3 slots remain.
				// tableEnd is set only once some name has been seen.
				for(i2 = i0;i2<20;i2++) {
					ct = lines[i2];
					if(ct == null) break;
					if(lines[i2].startsWith("打印时间:")) break;
					int tabpos = lines[i2].indexOf("------------");
					if(tabpos >=0 && tail == 0 && 20-i2 >=3) tail = i2;
					else if(tabpos >=0 && tail > 0) {
						if(!dish.getName().isEmpty()||!lastName.isEmpty()) tableEnd = i2;
					}else if(i2<tableEnd && tail >0 && (!lines[i2].isEmpty())) {
						ct = lines[i2];
						if(ct.equals("名称") || ct.equals("数量") || ct.equals("规格")) {
							
						}else if(ct.startsWith("[口味做法]")) {
							dish.setKw(ct.substring(6));
						}else if(ct.indexOf("部门:")>=0) {
							dish.setCate(ct.substring(3).trim());
						}else if(ct.indexOf("桌号:")>=0) {
							
						}else if(ct.trim().equals("暂缓上菜")) {
							orderType = "暂缓上菜";
						}else if(ct.trim().equals("等叫")) {
							if(newDish != null) {
								newDish.setFs(1);
							}
							orderType = orderType + ct;
						}else {
							// Splits from the right on spaces. "等叫 2 份 红烧肉" gives part1 "红烧肉" as
							// the name, unit2 "份", qty 2 and part2 "等叫".
							String part1;
							String part2 = ct;
							tabpos = ct.lastIndexOf(' ');
							if(tabpos>0) {
								part1 = ct.substring(tabpos+1).trim();
								part2 = ct.substring(0,tabpos).trim();
								tabpos = part2.lastIndexOf(' ');
								if(tabpos>0) {
									unit2 = part2.substring(tabpos+1).trim();
									part2 = part2.substring(0,tabpos).trim();
									tabpos = part2.lastIndexOf(' ');
									if(tabpos>=0) {
										qty = KdsCenter.parseFloatOrZero(part2.substring(tabpos+1).trim());
										part2 = part2.substring(0,tabpos).trim();
									}else {
										qty = KdsCenter.parseFloatOrZero(part2.trim());
										part2 ="";
									}
								}else {
									// With two tokens, a name token longer than 4 characters gives
									// up its first 3 as the unit. At exactly 4 characters the
									// whole token becomes the unit and the name stays empty, so no
									// item is created.
									if(KdsCenter.parseFloatOrZero(part2.trim())>0f && part1.length() > 3) {
										qty = KdsCenter.parseFloatOrZero(part2.trim());
										if(part1.length() > 4) {
											unit2 = part1.substring(0,3);
											part1 = part1.substring(3);
										}else{
											unit2= part1;
											part1 = "";
										}
										part2 = "";
									}else {
										String uni = extractNumber(part2);
										unit2 = part2.substring(uni.length()).trim();
										qty = KdsCenter.parseFloatOrZero(uni);
										part2 = "";
									}
								}
							}else {
								// a line without spaces may carry the name of the previous quantity line
								if(qty != 0 && lastName.isEmpty()) {
									lastName = ct.trim();
									part2 = "";
								}
								part1 = lastName;
							}
							// Only a line with both a quantity and a name starts a new item; qty
							// is reset so it can't carry into the next one. Lines without these
							// add to the latest item's kw, or fill the header dish field by field.
							if(qty !=0 && !part1.isEmpty()) {
								newDish = new Dish();
								restdish.add(newDish);
								newDish.setName(part1);
								newDish.setUnit(unit2);
								newDish.setQty(qty);
								if(part2.contains("等叫")||orderType.contains("等叫")) {
									newDish.setFs(1);
								}else if(part2.contains("加急")) {
									newDish.setFs(4);
								}
								newDish.getName();
								newDish.getKw();
								newDish.getFs();
								qty = 0;
							}else if(newDish != null) newDish.setKw(newDish.getKw()+part2);
							else if(dish.getName().isEmpty()) dish.setName(part2);
							else if(dish.getQty().floatValue() == 0f && KdsCenter.parseFloatOrZero(part2) != 0f) dish.setQty(KdsCenter.parseFloatOrZero(part2));
							else if(dish.getUnit().isEmpty()) dish.setUnit(part2);
							else if(KdsCenter.parseFloatOrZero(part2)!=0f && dish.getQty().floatValue()!=0f) dish.setAmt(part2);
							else if((part2.startsWith("-")||part2.startsWith("["))&& dish.getUnit().contains("套")) {
								dish.addBz(dish.getName());
								dish.setQty(0f);
								dish.setUnit("");
								if(part2.startsWith("-")) dish.setName(part2.substring(1));
								else dish.setName(part2);
							}
							else if(dish.getName().length() >= 6 && dish.getQty().floatValue() != 0f) dish.setName(dish.getName() + part2);
							lastName = part1;
						}
					}else if(i2>tableEnd && dish.getWaiter().equals("")) {
						int sp = lines[i2].indexOf(' ');
						if(sp>0) dish.setWaiter(lines[i2].substring(0,sp));
						dish.getWaiter();
						dish.getFs();
					}
				}
				// The header dish takes the values of the last item parsed. addDish2 receives
				// every item through restdish.
				if(newDish != null) {
						dish.setName(newDish.getName());
						dish.setUnit(newDish.getUnit());
						dish.setQty(newDish.getQty());
						dish.setOrg_qty(newDish.getQty());
						dish.setFs(newDish.getFs());
						dish.setKw(newDish.getKw());
				}
				
				// Both markers are 3 characters long. A gift marker is kept as a remark.
				if(dish.getName().startsWith("[退]")) {
					dish.setName(dish.getName().substring(3));
				}else if(dish.getName().startsWith("[赠]")) {
					dish.setName(dish.getName().substring(3));
					dish.addBz("[赠]");
				}

				dish.getDishString();
				dish.setTimeout(findFilterValue(dish.getDesk(),dish.getName()));
				if(dish.getDesk().contains("外卖")) dish.setIsTakout(1);
				
				if (orderType.startsWith("等叫")) dish.setFs(1);
				// Refund tickets are queued and returned here. The result check below never runs
				// for them.
				if(orderType.contains("退菜单")) {
					dish.setBz(dish.getKw());
					dish.setKw("");
					outputQueue.offer(dish);
					return refundDish(dish,null,dish.getQty() < 0 );
				}
				if(orderType.contains("催叫单")) {
							dish.setFs(74);
							result = updateDishStatus(dish,"","急");
				}else if(orderType.contains("催菜单")) {
							dish.setFs(54);
							result = applyStatusToDish(dish,"急",false);
				}
				else if(orderType.contains("叫起单")||orderType.equals("起菜单")) {
							if(!dish.getName().isEmpty()) {
								dish.setFs(57);
								result = applyStatusToDish(dish,"起",false);
							}else if(!dish.getDesk().isEmpty()) {
								this.changeFsStr(dish.getDesk(), "叫", "起");
								rebuildDoneView();
								dish.setFs(67);
								result = 4;
							}else result = 0;
				}else if(orderType.contains("转菜单")) {
							dish.setDeskid(deskid);
							dish.setDesk(desk);
							result = transferDishes(dish,null);
				}else if(orderType.contains("换台单")) {
							if(deskid.isEmpty() || desk.isEmpty()) result = 0;
							else {
								dish.setDesk(desk);
								dish.setDeskid(deskid);
								result = transferTable(dish);
							}
				}else if(orderType.contains("并台单")) {
							if(deskid.isEmpty()||desk.isEmpty()) result = 0;
							else {
								dish.setDesk(desk);
								dish.setDeskid(deskid);
								result = markDeskChanged(dish);
							}
				}else if(orderType.contains("暂缓上菜")) {
							dish.setFs(51);
							result = applyStatusToDish(dish, "叫", false);
				}else {
					result = addDish2(dish,restdish);
				}
			}else result = 0;

			// Only status actions, with fs 51 or more, are queued. An empty name is logged, but
			// the positive result is still returned.
			if(result > 0) {
				if(dish.getFs() >= 51) outputQueue.offer(dish);
				changed = true;
				if(dish.getFs() < 61 && dish.getName().trim().isEmpty()) {
					this.errorLog.append("无效菜品HLL：").append(dish.getDishString());
				}
				return result;
			}
			this.errorLog.append("解析HLL失败：").append(dish.getDishString());
			return result;
		} catch (Exception e) {
			this.errorLog.append("解析HLL错误："+e.getLocalizedMessage());
			return 0;
		}
		
	}
	
}
