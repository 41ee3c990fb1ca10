package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DishMgr{
	public static int dishSeq;
	public boolean ready = false;
	public String lastMessage = "";
	public String lastBillId = "";
	public String atWord = "at";
	public final List<Dish> dishes = new CopyOnWriteArrayList<Dish>();
	public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<Dish>();
	public final Queue<Dish> retryQueue = new ConcurrentLinkedQueue<Dish>();
	public boolean changed=false;
	public StringBuffer errorLog=new StringBuffer();

	/**
	 * Parses one printed ticket. Returns 0 for blank text, an unhandled title or any exception;
	 * otherwise the code of the branch taken, with 8 meaning a duplicate.
	 */
	public int parseOrder2(String str){
		str=str.trim();
		if(str.trim().isEmpty())
			return 0;

		try
		{
			String[] strs=str.trim().split("\n");
			Dish dish = new Dish();
			// This local list shadows the field of the same name and only collects the earlier
			// items of a multi-item ticket.
			List<Dish> dishes = new ArrayList<Dish>();
			String billTime="";
			String title="";
			int begin=0;
			// header lines up to the item table
			for(int n=0;n<strs.length && strs[n]!=null;n++){
				if(strs[n].indexOf("人数：")>=0 ){
					dish.setPerson(extractNumber(strs[n].substring(strs[n].indexOf("人数：") + 3).trim()));
				}
				else if (strs[n].indexOf("送达时间:")>=0){
					// Must come before the plain "送达" branch, because this line also contains
					// "送达". That branch reads billTime, so the delivery-time line must precede it.
					billTime=strs[n].substring(strs[n].indexOf("送达时间:")+5).trim();
					dish.setFsStr("预");
				} else if (strs[n].indexOf("送达")>0 && (!strs[n].contains("立即"))){
					dish.setTake_time(billTime + " " + strs[n].trim());
				}
				else if (strs[n].indexOf("桌号")>=0){
					dish.setDesk(strs[n].substring(strs[n].indexOf("桌号")+3).trim());
				}
				else if (strs[n].startsWith("[美团]") ){
					dish.setDesk("美团"+strs[n].substring(4).trim());
					dish.setIsTakout(1);
				}
				else if (strs[n].startsWith("[饿了么]") ){
					dish.setDesk("饿了么"+strs[n].substring(5).trim());
					dish.setIsTakout(1);
				}
				else if (strs[n].startsWith("饿了么流水号") ){
					// Skips the 6-character prefix plus one separator character.
					dish.setDesk("饿了么#"+strs[n].substring(7).trim());
					dish.setIsTakout(1);
				}
				else if (strs[n].startsWith("美团外卖流水号") ){
					dish.setDesk("美团#"+strs[n].substring(8).trim());
					dish.setIsTakout(1);
				}
				else {
					if (strs[n].contains("制作单") || strs[n].contains("退菜单") || strs[n].contains("催菜单") ||
							strs[n].contains("后厨单") || strs[n].contains("取消等叫单") || strs[n].contains("转桌单") ||
							strs[n].contains("移菜单") || strs[n].contains("起菜单")) {
						title=strs[n];
					}
					if (strs[n].startsWith("备注：") || strs[n].startsWith("备注:")){
						dish.addBz(strs[n].substring(3).trim());
					}
					else if (strs[n].startsWith("商品名称")){
						begin=n;
						break;
					}
				}
			}

			dish.getDesk();
			int count=strs.length;
			int result=0;

			if(title.contains("催菜单") || title.contains("转桌单") || title.contains("制作单") ||
				title.contains("后厨单") || title.contains("退菜单") || title.contains("移菜单") ||
				title.contains("取消等叫单") || title.contains("等叫单")){

				String bz="",kw="",unit="",name="";
				String newDeskName="";
				String newDeskId="";
				int start=begin+1;
				for(int n=begin;n<strs.length && strs[n]!=null;n++){
					if(strs[n].trim().isEmpty()) continue;

					// A separator after the first dish name ends the item table; lines after it
					// are read only by the footer branch below.
					if(strs[n].indexOf("------------")>=0 && start>0){
						if(!name.isEmpty())
							count=n; // the rest of the lines are read as order details
						continue;
					}
					// After a "整单备注" line sets start to 0, every remaining line lands here. Only
					// lines past count are parsed as footer fields.
					if(start<=0 || n>=count || strs[n].trim().equals("")){
						if (n>count){ //主信息
							if (strs[n].indexOf("开单:")>=0) {
								// Takes exactly 16 characters after the label, e.g. "2024/01/02
								// 10:30" becomes "2024-01-02 10:30:00". A shorter line throws, and
								// the catch returns 0.
								dish.setTime(strs[n].substring(strs[n].indexOf("开单:") + 3, strs[n].indexOf("开单:") + 19).trim().replaceAll("/", "-") + ":00");
							}
							else if (strs[n].indexOf("操作员")>=0)
								dish.setWaiter(strs[n].substring(strs[n].indexOf("操作员")+4).trim());
							else if (strs[n].indexOf("打印时间")>=0)
								dish.setTime(strs[n].substring(strs[n].indexOf("打印时间")+5).trim().replaceAll("/", "-"));
							else if (strs[n].indexOf("整单备注")>=0){
								dish.addBz(strs[n].substring(strs[n].indexOf("整单备注")+5).trim());
							}
							else if (strs[n].indexOf("退菜原因")>=0){
								dish.addBz(strs[n].substring(strs[n].indexOf("退菜原因")+5).trim());
							}
							else if (strs[n].indexOf("订单号")>=0)
								dish.setBillid(strs[n].substring(strs[n].indexOf("订单号")+4).trim());
							else if (strs[n].indexOf("原桌号")>=0)
								newDeskId=strs[n].substring(strs[n].indexOf("原桌号")+4).trim();
							else if (strs[n].indexOf("转桌至新桌号")>=0)
								newDeskName=strs[n].substring(strs[n].indexOf("转桌至新桌号")+7).trim();
						}
						continue;
					}
					if(strs[n].trim().startsWith("-------")){
						continue;
					}
					else if((strs[n].contains("商品") && strs[n].contains("数量")) || strs[n].trim().equals("商品") || strs[n].trim().equals("数量")){
						name="";
						unit="";
						continue;
					}
					else if (strs[n].startsWith("整单备注：") || strs[n].startsWith("整单备注:")){
						String x=strs[n].substring(5).trim();
						if(!x.contains("收餐人隐私号") 
						&& !x.contains("需要附带餐具") 
						&& !x.contains("依据餐量提供")
						&& !(x.contains("无需餐具") && x.contains("手机号")))
							bz = x;
						name="";
						unit="";
						start=0;
						continue;
					}
					else if (strs[n].startsWith("桌台:") || strs[n].startsWith("流水号:")){
						continue;
					}
					else if (strs[n].startsWith("人数:")){
						continue;
					}

					String tmp=strs[n].trim();
					int dot=tmp.indexOf(".");
					// Item numbers of one or two digits, e.g. "3.xxx" or "12.xxx". The dot must be
					// at index 1 or 2.
					if(dot>=1 && dot<=2){
						// a numbered line starts a new dish, the previous one is stored
						if(!name.isEmpty()){
							Dish p=new Dish();
							p.setUnit(unit.trim());
							// The quantity was parsed into the shared dish, so it is copied here
							// before the next item's quantity overwrites it.
							p.setQty(dish.getQty());
							p.setKw(kw);
							p.setBz(bz);
							p.setName(extractKeyword(dish, parseStatusPrefix(dish, name)));
							dishes.add(p);
							bz="";
							kw="";
							unit="";
						}
						name=tmp.substring(dot+1).trim();
					}
					else if(!name.isEmpty() && unit.isEmpty() && !extractNumber(tmp).isEmpty()){
						String qtyStr = extractNumber(tmp);
						dish.setQty(KdsCenter.parseFloatOrZero(qtyStr));
						if(tmp.indexOf("/")>0)
							unit=tmp.substring(tmp.indexOf("/")+1).trim();
						else
							unit=tmp.substring(tmp.indexOf(qtyStr)+qtyStr.length()).trim();
						if(unit.isEmpty() && tmp.startsWith("X")){
							// A non-empty unit stops later number lines from being read as this
							// item's quantity again.
							unit=".";
						}
					}
					else if(tmp.startsWith("[备注:")){
						// Joins lines until one contains "]". The outer n++ then moves past the
						// closing line.
						for(;n<strs.length;n++){
							bz+=strs[n].trim();
							if(strs[n].contains("]")){
								break;
							}
						}
					}
					else if(tmp.startsWith("-做法")){
						kw+=tmp.substring(4).trim();
					}
					else if(tmp.startsWith("-备注")){
						bz+=tmp.substring(4).trim();
					}
					else if(tmp.startsWith("[退]")){
						name=tmp.substring(3).trim();
						title+="退单";
					}
					else if(tmp.startsWith("[")){
						for(;n<strs.length;n++){
							kw+=strs[n].trim();
							if(strs[n].contains("]")){
								break;
							}
						}
					}
					else if(tmp.startsWith("--") && name.startsWith("[套]")){
						bz+=name+unit;
						name=tmp.substring(2);
						unit="";
					}
					else if(tmp.startsWith("--") && name.startsWith("退-[套]")){
						bz+=name+unit;
						name=tmp.substring(2);
						unit="";
					}
					else if(tmp.startsWith("退菜原因:")){
						dish.addBz(strs[n].substring(5).trim());
					}
					else if(tmp.startsWith("退货理由:")){
						dish.addBz(strs[n].substring(5).trim());
					}
					else if(tmp.equals("(")){
						continue;
					}
					else if (tmp.equals("份") || tmp.equals("个")){
						unit+=tmp;
					}
					else{
						// A single character after a short name is taken as a unit; anything else
						// continues a wrapped name.
						if(name.getBytes().length<16 && tmp.length()<2) unit+=tmp;
						else name+=tmp;
					}
				}

				dish.setUnit(unit);
				dish.setKw(kw);
				dish.addBz(bz);
				dish.setName(extractKeyword(dish, parseStatusPrefix(dish, name)));
				dish.setAmt("");
				// A single-item ticket leaves the list empty, and only the shared dish carries the
				// item.
				if(!dishes.isEmpty())
					dishes.add(dish);
				dish.getName();
				dish.getKw();
				dish.getBz();
				dish.setDesk(dish.getDesk().replace("预订单", ""));
				dish.setTimeout(calcTimeout(dish.getDesk(), dish.getName()));

				if(title.contains("催菜单")){
					dish.setFs(54);
					result=applyStatusToDish(dish, "急", false);
				}
				else if(title.contains("起菜单")){
					dish.setFs(57);
					result=applyStatusToDish(dish, "起", false);
				}
				else if(title.contains("退菜单")){
					// Returns directly, so the output queue and changed flag are left untouched.
					return refundDish(dish, null, false);
				}
				else if(title.contains("取消等叫单")){
					dish.setFs(50);
					result=applyStatusToDish(dish, "即", false);
				}
				else if(title.contains("移菜单")){
					dish.setDeskid(newDeskId);
					dish.setDesk(newDeskName);
					result=transferDishes(dish, dishes);
				}
				else if(title.contains("转桌单")){
					if(!newDeskId.isEmpty() && !newDeskName.isEmpty()){
						dish.setDesk(newDeskName);
						dish.setDeskid(newDeskId);
						result=transferTable(dish);
					}
				}
				else if(markDuplicate(dish)){
					errorLog.append("n收到重单：").append(dish.getDishString());
					errorLog.toString();
					result=8;
				}
				else
					result=addDish2(dish, dishes);
			}

			if(result>0){
				// Only status codes of 51 and above are queued for output.
				if(dish.getFs()>=51)
					outputQueue.offer(dish);
				changed=true;
				// An empty name is logged but still returns success.
				if(dish.getFs()<61 && dish.getName().trim().isEmpty())
					errorLog.append("无效菜品SQB：").append(dish.getDishString());
				return result;
			}
			errorLog.append("解析SQB失败：").append(dish.getDishString());
			return result;
		}
		catch(Exception ex)
		{
			errorLog.append("解析SQB错误：").append(ex.getLocalizedMessage());
		}
		return 0;

	}
	
}
