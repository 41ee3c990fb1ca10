package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DishMgr { 
	public boolean ready=false;  
	public  String lastMessage="";  
	public  int overtimeMinutes=45;
	// 显示数据
	/**
	 * 未完成的菜品
	 */
	final public List<Dish> dishes = new CopyOnWriteArrayList<Dish>(); // 菜品列表
	/**
	 * 未删除菜品
	 */
	final public List<Dish> activeDishes2 = new CopyOnWriteArrayList<Dish>(); // 菜品列表 dishes2
	/**
	 * 最近删除的菜品
	 */
	final public List<Dish> finishedDishes = new CopyOnWriteArrayList<Dish>(); // 菜品列表 dishes3
	/**
	 * 所有菜品
	 * 外卖单等
	 */
	final public List<Dish> dishListZ = new CopyOnWriteArrayList<Dish>(); // 原始订单 list0

	final public Queue<Dish> outputQueue = new ConcurrentLinkedQueue<Dish>(); // 出菜
	final public Queue<Dish> retryQueue = new ConcurrentLinkedQueue<Dish>();  // 返回

	/**
	 * 打单
	 */
	final public Queue<Dish> billQueue = new ConcurrentLinkedQueue<Dish>(); 
	final public Queue<String> messageQueue = new ConcurrentLinkedQueue<String>(); 
	final public Queue<Dish> changeQueue = new ConcurrentLinkedQueue<Dish>(); 
	/**
	 * 新接受到的菜
	 */
	final public List<Dish> allDishes = new ArrayList<Dish>();

	final public List<Dish> historyDishes = new ArrayList<Dish>(); // 历史信息
	
	public static int dishSeq;   
	public boolean changed=false;
	public static boolean cloudSyncEnabled;

	public StringBuffer errorLog=new StringBuffer();  

 
	/**
	 * 部分出菜
	 */
	public Dish serveQty(Dish dish, float f) {
		// For a combined dish f is ignored: every sub-item is finished, whatever amount was asked
		// for.
		if(dish.getUnionItemSize()>0) {
			for(Dish ud:dish.getUnions()) {
				ud.getQty().floatValue();
				ud.setState(Dish.Status.DONE);  
				if(ud.getFs()!= 9 ) {
					finishedDishes.add(0, ud);
					ud.setFs(42);    
				}
				if(ud.getFs()==6) {
					// Duration is read from the old done_time before the next step overwrites it.
					ud.setDuration( (int) ud.getDone_time() );
				} 
				ud.setDone_time(System.currentTimeMillis());  
				activeDishes2.remove(ud); 
				changeQueue.offer(ud); 	 
			} 
			// 删除所有记录
			dishes.remove(dish);
			historyDishes.remove(dish);   
			dish.setDone_time(System.currentTimeMillis()); 
			dish.setState(Dish.Status.DONE);
			if(dish.getFs()!= 9 )
				dish.setFs(42); 
		
			changed=true;
			return dish;
		}   
		// Serving the whole remaining amount or more finishes the original itself and returns it,
		// not a copy.
		if(f>=dish.getQty()  ) { 
			finishDish(dish);  
			return dish;
		}
		
		// Partial serve splits the line: the copy carries the served amount and goes out as done,
		// while the original stays open with the rest. Example: qty 3, f 1 gives a copy of qty 1,
		// the original at qty 2, doing_qty raised by 1 and the note prefixed with "/已出1" plus the
		// unit.
		Dish dish2=new Dish(dish);
		dish2.setQty(f);
		dish2.setFinish("");
		dish2.newReceiveTime();
		
		dish.setDoing_qty( dish.getDoing_qty()+f);
		dish.setQty( dish.getQty()-f); 
		dish.setBz("/已出"+KdsCenter.formatNumber(f)+dish.getUnit()+" "+dish.getBz() );
		if(dish.getFs() == 6 ) {
			dish.setDuration( (int) dish.getDone_time() );
		} 
		dish.setDone_time(System.currentTimeMillis()); 
		if(dish.getFs()!=9 ) {
			finishedDishes.add(0, dish2);
			dish2.setFs(43);  
		}
		dish2.setState(Dish.Status.DONE);
		changeQueue.offer(dish2); 
		changed=true;
		return dish2;
	}
	
	
	/** 
	 取出未完成的订单  
	 */ 
	public Dish getDishAt(int i) {
		if(i<0 || i>=dishes.size() ) return null;
		return dishes.get(i);
	}
	 
	/**
	 * 解析
	 * @param yst
	 * @return
	 */
	public int parseYstText(String yst){ 
		// At most 100 non-blank lines are kept; later lines are dropped, and the scan below stops
		// at the first empty slot.
		final String ystlines[] = new String[100];
		String setstr=yst.trim();	
        if(setstr.equals("")) {
        	return 0;
        }
		try {
			int p=0 ,pst=0,pend;
			String Info="";
			String[] my_temp = setstr.trim().split("\n");
			for (int i = 0; i < my_temp.length; i++) {
				if(!my_temp[i].trim().equals("")) {
					Info +=my_temp[i].trim()+"\n";
					ystlines[p] = my_temp[i].trim();
					p++;
					if(p>99) {
						break;
					}
				}
			}
			 
			final List<Dish> newDishes = new ArrayList<Dish>();
			// One Dish collects header fields for the whole text; each "下单:" line copies it, so
			// desk, waiter and person carry into every item after them.
			final Dish dish=new Dish();
			String ystname="";
			String ystqty="";
			String ystUnit="";
			String ystKw="";
			String ystYspm="";
			int ystmode=0;
			pend=100;
			int id=0;
			
			for(int i=0;i<100;i++){	
				if(ystlines[i]==null) {
					break;
				}
				if((ystlines[i].contains("传菜单"))) { 
					Info =ystlines[i]; // 新单号，传菜 
				    int posints = Info.indexOf("餐桌传菜单");  
				    if(posints >= 0) {
				    	dish.setDesk( ystlines[i].substring(0, posints).trim() );
				    }  
				    ystname="";
					ystqty="";
					ystUnit="";
					ystKw="";
					ystYspm="";
					pend=100;
					ystmode=0;
					pst=0;
				} 
/*				
菜品：香叶烤肉（不辣）
数量：1份  2260(时)
CODE:3820024.113
下单:2023/04/20 02:04:15 
*/				
				else if( (ystlines[i].contains("退菜单")
						|| ystlines[i].contains("催菜单")
						|| ystlines[i].contains("叫起单") 
						|| ystlines[i].contains("菜品换桌单")
						)) {  
					Info =ystlines[i]; // 新单号
					
					// 第三行：菜名/数量单位
					int sp1=0;
					String num="";
					// The following lines are read by fixed offset; an index past the array end
					// throws and the catch below returns 0.
					if(ystlines[i+2]!=null) {
						sp1=ystlines[i+2].indexOf("/");
						if(sp1 == -1) {
							sp1=ystlines[i+2].indexOf(" ");
						}
						if(sp1>0) {
							dish.setName(ystlines[i+2].substring(0,sp1).trim());
							num=ystlines[i+2].substring(sp1+1).trim();
							String qty=extractNumber(num);
							dish.setQty(KdsCenter.parseFloatOrZero(qty));
							dish.setUnit(num.substring(num.indexOf(qty)+qty.length()).trim());
							
						}
					}
					 
					// 第二行：桌台
					if(ystlines[i+1]!=null) {
						sp1=ystlines[i+1].indexOf(" ");
						 
						int sp2=ystlines[i+1].indexOf("要求退菜");
						if(sp2==-1){
							sp2=ystlines[i+1].indexOf("餐桌催菜");
						}
						if(sp2==-1){
							sp2=ystlines[i+1].indexOf("餐桌叫起");
						}
						if(sp1 > 0 && sp2>sp1) { 
							dish.setDesk(ystlines[i+1].substring(sp1,sp2).trim());
						}  
					}  
				} else if( (ystlines[i].startsWith("服务员:"))) {
					dish.setWaiter(ystlines[i].substring(4).trim());
				} else if( (ystlines[i].startsWith("退菜人:")
						|| ystlines[i].startsWith("催菜人:")
						|| ystlines[i].startsWith("叫起人:")
						|| ystlines[i].startsWith("操作员:") 
						) ) {
					dish.setWaiter(ystlines[i].substring(4).trim());
				} else if( (ystlines[i].startsWith("退菜原因:"))) {
					dish.setKw(ystlines[i].substring(5).trim());
				} else if( (ystlines[i].startsWith("人数:"))) {
					dish.setPerson(ystlines[i].substring(3).trim());
				} else if( (ystlines[i].startsWith("下单:"))) {
					// A "下单:" line closes one item, which is built from the fields gathered since
					// the last separator. A "[等叫]" or "[加快]" prefix sets fs and is cut from the
					// name.
					Dish dishX=new Dish(dish);
					dishX.setTime(ystlines[i].substring(3).trim());
					if(ystname.startsWith("[等叫]")) { 
						dishX.setFs(1);
						dishX.setName(ystname.substring(4).trim());
					}else if(ystname.startsWith("[加快]")) {
						dishX.setFs(4);
						dishX.setName(ystname.substring(4).trim());
					} else {
						dishX.setName(ystname.trim());
					}
 
					dishX.setUnit(ystUnit);
					dishX.setQty(KdsCenter.parseFloatOrZero(ystqty));
					dishX.setKw( ystKw );
					dishX.setId(KdsCenter.parseLongOrZero(extractDigits(ystYspm)));
					dishX.setTimeout(findFilterValue(dishX.getDesk(),dishX.getName()));
					if (dishX.getDesk().contains("外卖")) {
						dishX.setIsTakout(1);
					}
 
					id = addDish2(dishX,null); 
					// The template takes the last added name so the checks after the loop report
					// that item.
					dish.setName(dishX.getName());
				} else if( (ystlines[i].startsWith("退菜时间:")
						|| ystlines[i].startsWith("催菜时间:")
						|| ystlines[i].startsWith("叫起时间:")
						||ystlines[i].startsWith("操作时间:")
						)) {
					dish.setTime(ystlines[i].substring(5).trim());
					if(Info.contains("退菜单")) {
						// A refund returns at once with refundDish's result; lines after this one
						// are not parsed.
						return refundDish(dish,null,false);
					} 
					if(Info.contains("催菜单")) {
						dish.setFs(54);
						id = applyStatusToDish(dish,"急",false);
					} else if(Info.contains("叫起单")) {
						dish.setFs(57);
						id = applyStatusToDish(dish,"起",false);
					} else if(Info.contains("菜品换桌单")) {
						;
					}
				} 

				// The first separator opens the item block, and only if at least 3 of the 100
				// slots remain; any later separator sets pend, closing the block.
				int plst=ystlines[i].indexOf("------------"); // 分割线
				if(pst==0) {
					if(plst<0 || 100-i<3) {
					}else {
						pst=i;
						continue;
					}
				}
				if(plst>=0 && pst>0 ) {
					pend=i;
					continue;
				} 
				// 两条分割线之间是菜品明细
				if(i<pend && pst>0  ) { 
					if(ystlines[i].length()<=0) {
						continue;
					} else if(  ystlines[i].startsWith("菜品:")) { 
						// 等叫 非等叫
						int pst1=ystlines[i].indexOf("数量:"); 									
						if(pst1>=0) {	
							ystname= ystlines[i].substring(3, pst1).trim();	
							ystqty=extractNumber(ystlines[i].substring(pst1+3).trim());
							ystUnit=ystlines[i].substring(pst1+3).trim().substring(ystqty.length()).trim();
						}else {
							ystname= ystlines[i].substring(3).trim();	
							
						}
					} 
					else if( ystlines[i].startsWith("CODE:")) {
						ystYspm= ystlines[i].substring(5).trim();		
 						// After "CODE:", every following line in the block is added to the code
 						// rather than to the taste notes.
 						ystmode=1;
					}else if(ystmode==1) {
						ystYspm= ystYspm+ ystlines[i].trim();
					}else {
						ystKw= ystKw+ ystlines[i];
					} 
					 
				}
			}
			
			// A non-zero id counts as success; only fs 51 and above also goes to outputQueue.
			if(id>0) {
				if(dish.getFs()>=51) {
					outputQueue.offer(dish);
				}  
				changed=true;
				// An empty name is only logged, and the id is still returned.
				if(dish.getFs()<61 && dish.getName().trim().isEmpty() ) {
					errorLog.append("无效菜品YST：").append(dish.getDishString());
				}
				return id;
			} else { 
				errorLog.append("解析YST失败：").append(dish.getDishString());
				return id;
			}
		} catch (final Exception e) {  
			errorLog.append("解析YST错误：").append(e.getLocalizedMessage()); 
			return 0;
		}
	} 


	public void finishDish(Dish dish) {
		// 组合菜品：逐个完成子菜品
		if(dish.getUnionItemSize()>0) {
		
				// Unlike serveQty, every sub-item goes to finishedDishes here, whatever its fs.
				for(Dish ud:dish.getUnions()) {
					ud.getQty().floatValue();
					ud.setState(Dish.Status.DONE);
					finishedDishes.add(0, ud);
					if(ud.getFs()==6) {
						ud.setDuration( (int) ud.getDone_time() );
					} else  if(ud.getFs()==1) {
						ud.setDuration(1);
					}
					if(ud.getFs()!=9) {
						ud.setFs(42);  
					}
					ud.setDone_time(System.currentTimeMillis()); 
					activeDishes2.remove(ud);  
					changeQueue.offer(ud); 
					  
				}
				// 删除所有记录
				dishes.remove(dish);
				historyDishes.remove(dish);   
				dish.setDone_time(System.currentTimeMillis());
				dish.setState(Dish.Status.DONE);
				if(dish.getFs()!=9) {
					dish.setFs(42);  
				}
			
		}else {
			if(dish.getFs()==6) {
				dish.setDuration( (int) dish.getDone_time() );
			} else  if(dish.getFs()==1) {
				dish.setDuration(1);
			}
			dish.setState(Dish.Status.DONE); 
			dish.setDone_time(System.currentTimeMillis()); 
			allDishes.remove(dish);
			historyDishes.remove(dish);
			dishListZ.remove(dish);
			activeDishes2.remove(dish); 
			// Newest finished dishes go to the front of finishedDishes.
			finishedDishes.add(0, dish); 
			if(dish.getFs()!=9) {
				dish.setFs(42); 
			}
			changeQueue.offer(dish); 	
		}  
		changed=true;
		markDirty(); 
	} // end finish dish
	  
	
	public List<Dish> getActiveDishes() { 
		return dishes;
	}
	
	public int parseZrText(String zr) { 
		// This format keeps at most 64 non-blank lines.
		final String zrlines[] =new String[64];
		String setstr=zr.trim();
        if(setstr.isEmpty()) {
        	return 0;
        }
		try { 
			String[] my_temp = setstr.trim().split("\n");
			String Info = "";
			int p=0 ;
			for (int i = 0; i < my_temp.length; i++) {
				if(!my_temp[i].trim().equals("")) {
					zrlines[p] = my_temp[i].trim();
					p++;
					if(p>63) {
						break;
					}
				}
			}

			final Dish dish = new Dish();
			int icurroom=0;
			
			// 表头；p 记下菜品明细开始的行
			for(int i=0;i<64;i++) {
				if(zrlines[i]==null) {
					break;
				}
				if((icurroom=zrlines[i].indexOf("人数："))>=0){
					dish.setPerson(extractNumber( zrlines[i].substring(icurroom+3).trim())) ;
				} else if((icurroom=zrlines[i].indexOf("开单："))>=0){
					;
				} else if((icurroom=zrlines[i].indexOf("打印："))>=0){
					// Slashes become dashes and seconds are added: "a/b/c hh:mm" becomes "a-b-c
					// hh:mm:00".
					dish.setTime(zrlines[i].substring(icurroom+3).trim().replaceAll("/", "-")+":00");
				} else if((icurroom=zrlines[i].indexOf("桌台："))>=0){
					dish.setDesk(zrlines[i].substring(icurroom+3).trim());
				} else if((icurroom=zrlines[i].indexOf("餐厅："))>=0){
					dish.setDeskid(zrlines[i].substring(icurroom+3).trim());
				} else if((icurroom=zrlines[i].indexOf("职员："))>=0){
					dish.setWaiter( zrlines[i].substring(icurroom+3).trim());
				} else if(( zrlines[i].startsWith("[美团]"))){
					dish.setDesk("美团" +zrlines[i].substring(4).trim());
					dish.setIsTakout(1);
				} else if(( zrlines[i].startsWith("[饿了么]"))){
					dish.setDesk("饿了么" +zrlines[i].substring(5).trim());
					dish.setIsTakout(1);
				} else if(( zrlines[i].startsWith("饿了么流水号"))){
					dish.setDesk("饿了么#" +zrlines[i].substring(7).trim());
					dish.setIsTakout(1);
				} else if(( zrlines[i].startsWith("美团外卖流水号"))){
					dish.setDesk("美团#" +zrlines[i].substring(8).trim());
					dish.setIsTakout(1);
				} else {
					if(zrlines[i].contains("后厨单")||zrlines[i].contains("移菜单")||zrlines[i].contains("起菜单")) {
						Info = zrlines[i];
					}
					if(zrlines[i].startsWith("食品")) {
						p=i;
						break;
					}
				}
			}
			
			int dishid=0;
			if( Info.contains("催菜单")||Info.contains("点菜")||Info.contains("后厨单")          
					|| Info.contains("退菜单")||Info.contains("移菜单") ||Info.contains("整体起菜")||Info.contains("等叫单")  
					) {   
				int pst=0;
				 
				String ystname="",ystUnit="",ystKw="",ystBz="";
				int pend=64;
				
				for(int i=p;i<64;i++){	
					if(zrlines[i] == null) { 
						break;
					}
					if(zrlines[i].trim().isEmpty()) { 
						continue;
					}
					
					int plst=zrlines[i].indexOf("------------"); // 分割线
					
					if(pst==0) {
						if(plst<0 || 64-i<3) {
							
						}else {
							pst=i;
							continue;
						}
					}
					
					if(plst>=0 && pst>0 ) { 
						pend=i;
						continue;
					} 
					
					if(  i==pend+1 ) {  
						if( (icurroom = zrlines[i].indexOf("开单:") ) >= 0) { 
							// This takes exactly 16 characters after "开单:"; a shorter line throws
							// and is caught below.
							dish.setTime(zrlines[i].substring(icurroom+3,icurroom+19).trim().replaceAll("/", "-")+":00");
						} 
					}else if(   i<pend && pst>0  ) {
						if(zrlines[i].length()<=0) {
							continue;
						}
						
						String tmpstr=zrlines[i].trim();
						
						String tmpnum=extractNumber(tmpstr);
						// 以数量开头的行：数量和单位
						if(ystUnit.isEmpty() && tmpnum.isEmpty()==false && tmpstr.startsWith(tmpnum)  ) {
							ystUnit=tmpstr.substring( tmpstr.indexOf(tmpnum)+ tmpnum.length() ).trim();
							if(ystUnit.isEmpty()) {
								ystUnit=".";
							}
							dish.setQty(KdsCenter.parseFloatOrZero(tmpnum));
						}else {
							// 已经有了
							if(ystname.isEmpty() == false) {
								// 分析标记
								if( tmpstr.startsWith("即起"))  
									dish.setFs(0);
								else if ( tmpstr.startsWith("等叫") ) 
									dish.setFs(1);
								else if ( tmpstr.startsWith("等叫！") ) {
									dish.setFs(1);
								}else if( tmpstr.startsWith("退菜原因:")) {  // 退菜
									dish.addBz(tmpstr.substring(5)); 
								} else if( tmpstr.startsWith("原数量：")) {  // 改菜  
									dish.setAmt( tmpstr.substring(4)); 
								} 
								else if (tmpstr.startsWith("CODE:") && zrlines[i+1]!=null) {
									// The id is on the line after "CODE:", so i moves past that
									// line.
									i++;
									dish.setId(KdsCenter.parseLongOrZero(extractDigits(zrlines[i].trim())));
								}else if ( tmpstr.startsWith("备注：") ) {
									if(tmpstr.contains("收餐人隐私号") || tmpstr.contains("需要附带餐具") || tmpstr.contains("依据餐量提供")) {
										;
									} else if( tmpstr.contains("无需餐具")&& tmpstr.contains("手机号")   ) {
										;
									}  else {
										ystBz= tmpstr.substring(3);	
									}
								}else {
									ystKw =ystKw+ tmpstr;
								}
								
							} else 
								ystname= tmpstr;
						}  
					}else if(i>pend ){
						if( (icurroom = zrlines[i].indexOf("开单:") ) >= 0) { 
							dish.setTime(zrlines[i].substring(icurroom+3,icurroom+19).trim().replaceAll("/", "-")+":00");
						} 	
					}
				} 
				
				dish.setName(parseStatusPrefix(dish,ystname)); 
				dish.setAmt("");
				dish.setUnit(ystUnit);
				dish.setKw(ystKw);
				dish.addBz(ystBz);
				 
				dish.setDesk(dish.getDesk().replace("预订单", ""));
				dish.setTimeout(findFilterValue(dish.getDesk(),dish.getName())); 
				// Only the first matching keyword applies, so the order of these checks matters.
				if(  Info.contains("催菜") ) {
					dish.setFs(54);
					dishid = applyStatusToDish(dish,"急",false);
				} 
				else if(  Info.contains("改菜") ) { 
					dish.setFs(78); 
					dishid = updateQty(dish,false);
				} 
				else if(  Info.contains("起菜单") ) {
					dish.setFs(57);
					dishid = applyStatusToDish(dish,"起",false);
				} 
				else if( Info.contains("整体起菜") ) { 
					dish.setFs(67);
					dishid = updateFsStatus(dish,"叫","起");
				} 
				else if(  Info.contains("退菜") ) { 
					return refundDish(dish,null,false);
				}
				else if( Info.contains("取消等叫单")  ) {
					dish.setFs(50);
					dishid = applyStatusToDish(dish,"即",false);
				}  else  if( Info.contains("转桌单")  ) {
					;
				} else
					dishid = addDish2(dish,null);
			}
			
			if(dishid>0) {
				if(dish.getFs()>=51) {
					outputQueue.offer(dish);
				} 
				changed=true;
				if(dish.getFs()<61 && dish.getName().trim().isEmpty() ) {
					errorLog.append("无效菜品ZR：").append(dish.getDishString());
				}
				return dishid;
			} else { 
				errorLog.append("解析ZR失败：").append(dish.getDishString());
				return dishid;
			}
		} catch (final Exception e) {  
			errorLog.append("解析ZR错误：").append(e.getLocalizedMessage()); 
			return 0;
		}
	}


	// 完成同一桌台的所有菜品
	public boolean finishDeskDishes( Dish dish2) {
		 
		boolean r=false;
		// Removing while iterating is allowed on a CopyOnWriteArrayList, because the loop walks a
		// snapshot taken when it began.
		for (Dish dish : activeDishes2) {
			if(dish.getDesk().equals( dish2.getDesk()) ) {
				dish.setState(Dish.Status.DONE);   
				// Only fs 9 dishes stay out of finishedDishes; all matching dishes still leave the
				// active lists.
				if(dish.getFs()!=9)     
				finishedDishes.add(0, dish);
				dish.setDone_time(System.currentTimeMillis()); 
				activeDishes2.remove(dish); 
				allDishes.remove(dish);
				r=true;
			}
		}
		
		// changed is overwritten, so it becomes false when no desk matches, even if it was set
		// earlier.
		changed=r; 
		return r;
	}	 
	 
	public String getMessage(){return lastMessage;}
	
	public void markDirty() {
		// Static flag, shared by every DishMgr instance.
		cloudSyncEnabled=true; 
	}
}
