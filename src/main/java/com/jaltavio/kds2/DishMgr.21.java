package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KFilter;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DishMgr {
	public boolean autoRecall=false,autoAdvance=false,ready=false;

	public String lastMessage="",lastBillId="", atWord="at";
	/**
	 * Static, so the count is shared by all instances.
	 */
	public static int dishSeq=0; 
	/**
	 * Copy-on-write lists let display threads iterate while dishes are added or removed.
	 */
	public final List<Dish>dishes = new CopyOnWriteArrayList<Dish>();
	public final List<Dish>activeDishes2 = new CopyOnWriteArrayList<Dish>();
	public final List<Dish>finishedDishes = new CopyOnWriteArrayList<Dish>();
	public final List<Dish>allDishes2 = new CopyOnWriteArrayList<Dish>();
	public final List<Dish>dishListZ = new CopyOnWriteArrayList<Dish>();
	public final Queue<Dish>outputQueue = new ConcurrentLinkedQueue<Dish>();
	public final Queue<Dish>retryQueue = new ConcurrentLinkedQueue<Dish>();
	public final Queue<Dish>changeQueue = new ConcurrentLinkedQueue<Dish>();
	public final List<Dish>changedDishes = new CopyOnWriteArrayList<Dish>();
	public final List<Dish>historyDishes = new ArrayList<Dish>();
	public List<KFilter>filters = new ArrayList<KFilter>();
	
	public final Map<Long,String>idNameMap=new HashMap<Long,String>();
	public boolean changed=false;
	public StringBuffer errorLog=new StringBuffer();
	public String lastTd="";
	
	public static ArrayList<XjkData.Food>foodList;

  	/**
  	 * Moves each changed dish whose matching food has a positive delay that its duration has
  	 * reached; returns 2 if any moved, else 8. foodList must be set first.
  	 */
  	public int checkDelayedDishes() {
  		int ret=8;
    	for(Dish dish:changedDishes){
   			// A food matches on equal unit and a name prefix; a delay of 0 or less never matches.
   			for(XjkData.Food food:foodList){
   				if(food.getDelay()<=0||!dish.getUnit().equals(food.getUnit())||!dish.getName().startsWith(food.getName()))
   					continue;
     			if(dish.getDuration()>=food.getDelay()){
     				addDish(dish,false);
     				// Removing during the loop is allowed: CopyOnWriteArrayList iterates over a
     				// snapshot.
     				changedDishes.remove(dish);
     				ret=2;
     			}
   			}
       	}
		return ret;
  	}

    //returns true when a dish was found and refunded
    public boolean refund(String idParam,String dateDesk,String billid,float qty,String dishName,String unit,int rev_sn){
		Dish dish=null;
		// An id of 0 or less means no id was given, so the dish is matched by bill, desk, name and
		// qty.
		long id=KdsCenter.parseIntOrZero(idParam);
		if(id>0)
			dish=findDishById(id);
		if(dish==null)
			dish=findMatchingDish(dateDesk,billid,qty,dishName,rev_sn);
		if(dish!=null){
			lastTd=dish.getTd();
			// The remaining qty is taken from the dish before voidQty runs.
			float tqty=dish.getQty()-qty;
			dish.voidQty(0-qty);
			// A partial refund keeps the dish with the reduced qty; a full or larger one zeroes it
			// and marks it "退".
			if(tqty>0){
				dish.setQty(tqty);
				dish.addBz("/ 退"+qty+" "+unit);
			}else{
				KdsUtils.removeDishByNameDesk(dish);
				dish.setFsStr("退");
				dish.setQty(0.0F);
				dish.addBz("/ 退"+qty+" "+unit);
				if(isNotDisplay()){
					activeDishes2.remove(dish);
				}
			}
			// Cleared and queued so the change is sent again.
			dish.setIsPost(0);
			changeQueue.offer(dish);
			return true;
		}else{
			// Last fallback: the qty is reduced without the partial branch, so the dish is always
			// marked "退".
			dish=findDishWithQty(dateDesk, billid,dishName,0);
			if(dish!=null){
				KdsUtils.removeDishByNameDesk(dish);
				dish.setQty(dish.getQty()-qty);
				dish.setFsStr("退");
				dish.addBz("/ 退"+qty+" "+unit);
				dish.voidQty(0-qty);
				dish.setIsPost(0);
				changeQueue.offer(dish);
				return true;
			}
		}
	
		return false;
	}
	
	public List<Dish>getDisplayDishes(){
		List<Dish>displayDishes = new ArrayList<Dish>();
		// Returns the live shared list, not a copy; with auto recall or advance every dish is
		// shown.
		if(autoRecall||autoAdvance)
			displayDishes = dishes;
		else
			displayDishes = activeDishes2;
		
		return displayDishes;
	}
    
    // Parses the text of a kitchen ticket into a dish and applies it; returns the resulting status, 0 on failure
    public int parseOrderText7(String detail) {
    	int dishStatus = 0;
    	// At most 100 non-empty lines are kept; any further lines are dropped, and every index
    	// below stays under 100.
    	String[]lines=new String[100];
		if(detail.trim().isEmpty())
			return dishStatus;
		try {			
			String[]lines0=detail.trim().split("\n");
			int c=0;
			boolean hasDot=false;
			for(String line:lines0){
				if(line.trim().isEmpty())
					continue;
				// Tested on the raw line before the replacement below turns "- - " into dashes.
				if(line.startsWith("- - ")){
					hasDot=true;	
				}
				// Full-width colons become ASCII and "====" or "- - " become "----", so the label
				// and dash tests below see one form.
				lines[c]=line.replace("：", ":").replace("====", "----").replace("- - ", "----").trim();
				if((++c)>99)
					break;
			}
			Dish dish=new Dish();
			int makeMore=0;
			String dishName="";
			String orderType=lines[0];
			String nowDate7= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			String fromDate7="",toDate7="";
			boolean kpOrder=false,tblMode=false,makeMode=false,isCombo=false;
			int n=0,idx;
			while(true) {
				if(n>=100||lines[n]==null){
					n=1;
					break;
				}
				// Compares today's "MM-dd" (characters 5 to 10 of nowDate7) with the first five
				// characters of the line; on a match the time is set to now, not to the printed
				// time.
				if(lines[n].length()>5&&nowDate7.substring(5, 10).equals(lines[n].substring(0, 5))){					
					dish.setTime(nowDate7);
				}else if(lines[n].startsWith("原桌位:")||lines[n].startsWith("从桌台")||lines[n].startsWith("原桌台:")||lines[n].startsWith("原桌名:")||lines[n].startsWith("原餐台")||lines[n].startsWith("原桌号:")){
					fromDate7=lines[n].substring(4).trim();
				}else if(lines[n].contains("转桌位:")||lines[n].contains("转桌台:")||lines[n].contains("新餐台")||lines[n].contains("新桌名:")||lines[n].startsWith("转桌号:")){
						toDate7=lines[n].substring(4).trim();
				}else if(lines[n].contains("转到桌台")){
					toDate7=lines[n].substring(5).replace(']',' ').replace('[',' ').trim();
				}else if(lines[n].startsWith("From Table:")){
					fromDate7=lines[n].substring(11).replace(']',' ').replace('[',' ').trim();
				}else if(lines[n].startsWith("To Table:")){
						toDate7=lines[n].substring(9).replace(']',' ').replace('[',' ').trim();
				}else if((idx=lines[n].indexOf("餐桌:"))>=0){
					dish.setDesk(lines[++n].trim());
				}else if((idx=lines[n].indexOf("单号:"))>=0){
					dish.setBillid(lines[n].substring(idx+3).trim());
				} else if((idx=lines[n].indexOf("用餐人数"))>=0){
					dish.setPerson(extractNumber(lines[n].substring(idx+4).trim()));
				}else if (lines[n].length()>10&&nowDate7.substring(0, 10).equals(lines[n].substring(0, 10))) {
					dish.setTime(nowDate7);
				}else if (lines[n].startsWith("第")&&lines[n].contains("份/共")) {
					orderType="制作单";					
					makeMore=1;
				}else if (orderType.equals("制作单")&&lines[n].contains("减单")) {
					orderType="分单-退菜";					
				}else if((idx=lines[n].indexOf("移桌到"))>0){
					fromDate7=lines[n].substring(0,idx).trim();
					toDate7=lines[n].substring(idx+3).trim();
					orderType="换台单";
				}else{
					if((idx=lines[n].indexOf("人数"))>3 && lines[n].startsWith("桌名")){
						dish.setDesk(lines[n].substring(3, idx).trim());
						dish.setPerson(extractNumber(lines[n].substring(idx+3).trim()));
						makeMode=true;
					}
					if(lines[n].startsWith("挂起单")){
						dish.setFs(1);
						orderType="制作单";	
					}
					idx=lines[n].indexOf("点菜时间:");
					if(lines[n].startsWith("整单备注")){
						dish.setBz(lines[n].substring(5));
					}else if (lines[n].startsWith("点菜员:")&& (idx > 0)) {
						dish.setWaiter(lines[n].substring(4,idx).trim());
						dish.setTime(lines[n].substring(idx+5).trim());
						// the header ends here, the items are read from the second line on
						n=1;
						break;
					}else{					
						if(lines[n].contains("类型:厨房分单")){
							orderType="制作单";
							kpOrder=true;							
						}
						// && binds tighter than ||, so either pairing alone turns the ticket into
						// a refund.
						if(kpOrder&&lines[n].startsWith("[退]")||orderType.contains("退项单")&&lines[n].startsWith("(退)")){
							orderType=("退 菜 单");
						}else if((idx=lines[n].indexOf("人数:"))>=0)
							dish.setPerson(extractNumber(lines[n].substring(idx+3).trim()));
						else if((idx=lines[n].indexOf("人"))>0&&(dish.getPerson().isEmpty()))
							dish.setPerson(extractNumber(lines[n].substring(0,idx).trim()));
						else if(((idx=lines[n].indexOf("桌台:"))>=0)||(idx=lines[n].indexOf("台号:"))>=0)
							dish.setDesk(lines[n].substring(idx+3).trim());
						else{
							idx=lines[n].indexOf("班别:");
							int idx1=lines[n].indexOf("桌号:");
							if(idx1>=0&&idx>idx1){
								int i=lines[n].indexOf('-', idx1+3);
								if(i>0)
									dish.setDesk(lines[n].substring(idx1+3,i).trim());
								else
									dish.setDesk(lines[n].substring(idx1+3,idx).trim());
							}else if(idx1>=0){
									int i=lines[n].lastIndexOf('-');
								if(i>0)
									dish.setDesk(lines[n].substring(i+1).trim());
								else
									dish.setDesk(lines[n].substring(idx1+3).trim());
							}else if((idx=lines[n].indexOf("单注:"))>=0){
								dish.setBz(lines[n].substring(idx+3).trim());
								if(!lines[n+1].contains("-------"))
								dish.addBz(lines[n+1].trim());
							}else if((idx=lines[n].indexOf("Order Time:"))>=0){
								dish.setTime(lines[n].substring(idx+11, idx+11+20).trim());	
							}else if (fromDate7.isEmpty()&&dish.getDesk().isEmpty()&&lines[n].contains("-------")) {
								lines[n]="";	
							}else{
								if(lines[n].startsWith("点菜员:")||lines[n].startsWith("操作员:")||lines[n].startsWith("退菜人:")){
									dish.setWaiter(lines[n].substring(4).trim());
								}else if(lines[n].startsWith("人数:")){
									dish.setPerson(lines[n].substring(3).trim());
								}else if(lines[n].startsWith("落单时间:")||lines[n].startsWith("退菜时间:")){
									dish.setTime(lines[n].substring(5).trim());
								}else if(lines[n].startsWith("时间:")){
									dish.setTime(lines[n].substring(3).trim());
								}else if(lines[n].startsWith("备注:")){
									dish.setBz(lines[n].substring(3).trim());
								}else if(lines[n].startsWith("单注:")){
									dish.setBz(lines[n+1].trim());
								}else if(lines[n].startsWith("牌号")&& dish.getDesk().isEmpty()){
									dish.setDesk(lines[n].substring(3).trim());
								}else if(lines[n].startsWith("桌牌号")&& dish.getDesk().isEmpty()){
									dish.setDesk(lines[n].substring(4).trim());
								}else if(lines[n].startsWith("流水号")&& dish.getDesk().isEmpty()){
									dish.setDesk(lines[n].substring(4).trim());
								}else if(lines[n].startsWith("№")){
									
								}else if (lines[n].equals("Waiter:")){
									dish.setWaiter(lines[n+1]);
								}else if (lines[n].equals("TBL:")){
									dish.setDesk(lines[n+1]);
									tblMode=true;
								}else if (lines[n].equals("GST:")){
									dish.setPerson(lines[n+1]);
								}else if (lines[n].contains("Dine")){
									orderType="制作单";
									tblMode=true;
								}else if (lines[n].contains("[Return]")){
									orderType="退 菜 单";
									tblMode=true;
								}else if (lines[n].contains("[Table Trans]")){
									orderType="换台单";
									tblMode=true;
								}
								if((idx=lines[n].indexOf("【"))>=0){
									dish.addBz(lines[n].substring(idx).trim().replaceAll("立即送达/", "").replaceAll("送达", ""));
								}else{
									if(lines[n].contains("后厨联"))
										orderType="制作单";
									if((idx=lines[n].indexOf("美团外卖"))>=0){
										if(lines[n].substring(idx+4).trim().isEmpty())
											dish.setDesk("美团"+lines[n].substring(0, idx).trim());
										else
											dish.setDesk("美团"+lines[n].substring(idx+4).trim());
										dish.setIsTakout(1);
										// Drops the four trailing dashes left when the dash line
										// was normalized.
										if(dish.getDesk().endsWith("----"))
											dish.setDesk(dish.getDesk().substring(0,dish.getDesk().length()-4));
										// Blanked so later tests do not match the platform text
										// again.
										lines[n]=" ";
									}else if((idx=lines[n].indexOf("[美团]"))>=0&& dish.getDesk().isEmpty()){
											dish.setDesk("美团"+lines[n].substring(idx+4).trim());
									}else if((idx=lines[n].indexOf("[自营外卖]"))>=0&&dish.getDesk().isEmpty()){
										dish.setDesk("外卖"+lines[n].substring(idx+6).trim());
										dish.setIsTakout(1);
										lines[n]=" ";
									}else if((idx=lines[n].indexOf("[淘宝闪购]"))>=0&&dish.getDesk().isEmpty()){
										dish.setDesk("淘宝"+lines[n].substring(idx+6).trim());
										dish.setIsTakout(1);
										lines[n]=" ";
									}else if((idx=lines[n].indexOf("淘宝闪购"))>=0&& dish.getDesk().isEmpty()){
										if(lines[n].substring(idx+4).trim().isEmpty())
											dish.setDesk("淘宝"+lines[n].substring(0, idx).trim());
										else
											dish.setDesk("淘宝"+lines[n].substring(idx+4).trim());
										dish.setIsTakout(1);
										lines[n]=" ";
									}else if((idx=lines[n].indexOf("订单号"))>=0){
										dish.setBillid(lines[n].substring(idx+4).trim());
									}else{
										// On "- - " tickets the header ends at the first ten-dash
										// line once the bill id is known.
										if((idx=lines[n].indexOf("叫号"))>=0&&hasDot&&dish.getDesk().isEmpty())
											dish.setDesk(lines[n].substring(idx+3).trim());
										// the items start from this line
										if(hasDot&&(!dish.getBillid().isEmpty())&&lines[n].startsWith("----------"))
											break;
									}
								}
							}
						}

					}
				}
				n++;
			}
			

			// Only these ticket types yield dishes; any other title leaves the status 0.
			if(orderType.contains("加 菜 单")||orderType.contains("厨 打 单")||orderType.contains("加菜单")||orderType.contains("厨打单")||orderType.contains("分单")||orderType.contains("催菜")||orderType.contains("退 菜 单")||orderType.contains("制作单")||orderType.contains("退菜单")||orderType.contains("转菜单")||orderType.contains("转台单")||orderType.contains("换台单")||orderType.contains("起菜单")){
				ArrayList<Dish>dishes2=new ArrayList<Dish> ();
				Dish dishx = null;
				int maxLine=100,billStart=0;
				String remark="",kw="",unit="";
				for(;n<100;n++) {
					if(lines[n]== null)
						break;
					if(lines[n].startsWith("操作时间")){
						dish.setTime(lines[n].substring(5).trim());
						continue;
					}
					if(lines[n].contains("品项")&&lines[n].contains("数量")){
						dishName="";
						continue;
					}
					if(lines[n].contains("菜品")&&lines[n].contains("数量")){
						dishName="";
						if(makeMode)
							billStart=0;
						continue;
					}else{
					    if(n>1&&lines[n-1].contains("品项")&&lines[n].contains("数量")){
					      dishName="";
					      continue;
					    }else if(lines[n].startsWith("下单时间")){
							dish.setTime(lines[n].substring(5).trim());
							if(dish.getTime().length()==16)
								dish.setTime(dish.getTime()+":00");
							continue;
					    	
					    }else if(lines[n].startsWith("下单人")){
							dish.setWaiter(lines[n].substring(4).trim());
							continue;
					    }
					}
					idx=lines[n].indexOf("------------");
					// The first line with twelve dashes opens the item block, but only if at least
					// three lines remain (n at most 97).
					if(billStart==0){
						if(idx>=0&&100-n>=3){
							billStart=n;
						}
						continue;
					}
					// Any later dash line closes the block; lines after it are footer and are read
					// only in the branch below.
					if(idx>=0&&billStart>0){
						// a later dash line closes the item block
						maxLine=n;
						continue;
					}
					if(n>=maxLine||billStart<=0||lines[n].isEmpty()){						
						if(n>maxLine){
							if(lines[n].startsWith("退菜原因:")){
								dish.addBz(lines[n].substring(5).trim());
							}else if(lines[n].startsWith("合计:")){
								dish.setAmt(lines[n+1].trim());
							}else if(lines[n].startsWith("CODE:")){
								// the id stands between the two '*' on the next line
								String s=lines[n+1].trim();
								// "*123*" yields id 123; without two asterisks the id is left
								// unchanged.
								int i=s.indexOf('*');
								int j=s.indexOf('*',i+1);
								if(j>i&&i>=0){
									dish.setId(KdsCenter.parseLongOrZero(s.substring(i+1, j)));
								}
							}else if (lines[n].startsWith("备注：")||lines[n].startsWith("备注:")){
								// leave out the part from the privacy number up to the tableware note
								String s=lines[n].substring(3).trim();
								
								int i=s.indexOf("收餐人隐私号");
								int j=s.indexOf("餐具");
								// Drops the text from "收餐人隐私号" up to and including "餐具";
								// "A收餐人隐私号…餐具B" keeps "AB".
								if((i>=0)&&(j>i)){
									if(i>0)
									remark+= s.substring(0,i);
									if(j>0)
									remark+= s.substring(j+2);

								}else
								remark+=s;
							}
							if(hasDot&&(!dishName.isEmpty())&&dishx!=null){
								dishx.setName(dishx.getName()+dishName);
								dishName="";
							}
							dish.getId();
							dish.getName();
						}
						continue;
						
					}
					String numStr=extractNumber(lines[n]);					
					float dqty=KdsCenter.parseFloatOrZero(numStr);
					// A line that starts with its own number completes the pending name; the rest
					// is the unit, e.g. a name line then "2份" gives qty 2 and unit "份".
					if((!dishName.isEmpty())&&dqty!=0&&lines[n].startsWith(numStr)){						
						// The pending cooking note belongs to the previous item, so it is stored
						// before a new item replaces dishx.
						if(!kw.isEmpty()&&dishx!=null)
							dishx.setKw(kw);
						dishx = new Dish();
						dishx.setName(stripPackingTags(dishx,dishName));
						dishx.setUnit(lines[n].substring(numStr.length()).trim());
						dishx.setQty(dqty);
						dishx.addBz(remark);
						if(hasDot)
							dishx.setName(extractKeyword(dishx,dishx.getName()));
						dishes2.add(dishx);
						remark="";
						kw="";
						dishName="";
						continue;
					}
					// A line holding only a number opens a new item with that qty.
					if(tblMode&&lines[n].equals(numStr)){
						dishx = new Dish();
						dishx.setQty(KdsCenter.parseFloatOrZero(numStr));
						continue;
					}
					String lineStripped=lines[n].trim();
					// A combo header zeroes the ticket qty and keeps its text as remark for the
					// next item.
					if(!tblMode&&(!makeMode) && (lineStripped.contains("美团")||lineStripped.contains("抖音")||lineStripped.contains("套餐")||lineStripped.contains("人餐")) && (lineStripped.contains("人")||lineStripped.contains("餐")||lineStripped.contains("元"))){
						remark=dishName+lineStripped;
						dish.setQty(0.0F);
						dishName="";
						unit="";
						isCombo=true;						
					}else if(lines[n].startsWith("做法:")){
						kw+=lines[n].substring(3).trim();
						// One continuation line is appended unless it starts with dashes, and n
						// moves past it.
						int j=n+1;
						if(lines[j]!=null&&!lines[j].startsWith("----")){
							kw+=lines[j];
							n=j;
						}
					}else if(lines[n].startsWith("* ")&&makeMode){
						kw+=lines[n].substring(2);
					}else if(lines[n].startsWith("---做法:")){
						kw+=lines[n].substring(6);
					}else if(lines[n].startsWith("菜品备注:")){
						remark+=lines[n].substring(5);						
					}else if(lines[n].startsWith("---备注:")){
						remark+=lines[n].substring(6);						
					}else if(lines[n].startsWith("-备注:")){
						remark+=lines[n].substring(4);						
					}else if((lines[n].startsWith("整单备注"))){
						remark+=lines[n].substring(5);						
					}else if(!makeMode&&lines[n].startsWith("(套)")){
						isCombo=true;
						remark+=lines[n].substring(3);						
					}else if(tblMode&&lines[n].startsWith("*")&&!dishName.isEmpty()){
						dish.addBz(lines[n].substring(1));		
					}else if((lines[n].startsWith("留言(下单备注):"))){
						remark+=lines[n].substring(9);					                                                                    	
					}else if(lines[n].equals("(等叫)")){
						dish.setFs(1);
						if(dishx!=null)
							dishx.setFs(1);
					}else if(!kpOrder){
						// Text builds up until a space, ")" or "）" after position 0 appears; what
						// follows is qty and unit, e.g. "宫保鸡丁 2份" gives name "宫保鸡丁" and "2份".
						dishName+=lineStripped;
						int idx2=dishName.lastIndexOf(" ");
						if(idx2<=0)
							idx2=dishName.lastIndexOf(")");
						if(idx2<=0)
							idx2=dishName.lastIndexOf("）");
						if(idx2<=0){
							if(isCombo){
								if(lineStripped.startsWith("(退)-")){
									lineStripped=lineStripped.substring(4);
								}else if(!lineStripped.startsWith("(")){
									if(!lineStripped.startsWith("-")&&!lineStripped.startsWith("*")){
										remark+=lineStripped;
										continue;
									}
									lineStripped=lineStripped.substring(1);
								}
								dishName=lineStripped;
								isCombo=false;
							}
							continue;
						}
						String qtyText=dishName.substring(idx2+1);
						String	quty=extractNumber(qtyText);
						// No number after the separator: keep building the name from the next
						// line.
						if(quty.isEmpty())
							continue;
						dishx = new Dish();
						String unitName=dishName.substring(0,idx2+1).trim();
						if(isCombo&&unitName.startsWith("-"))
							unitName=unitName.substring(1);
						if(hasDot) {
							dishx.setName(stripPackingTags(dishx, unitName));
							dishx.setName(extractKeyword(dishx,dishx.getName()));
						}else if(makeMode){
							dishx.setName(stripPackingTags(dishx, stripPackingTags(dishx, unitName)));
						}else{
							dishx.setName(stripPackingTags(dishx,unitName));
						}
						dishx.setQty(KdsCenter.parseFloatOrZero(quty));
						dishx.setUnit(qtyText.substring(qtyText.indexOf(quty)+quty.length()));									
						dishes2.add(dishx);
						kw=dishName="";	
					}else{
						// On kitchen split tickets, once an item has a name every later line
						// replaces its kw.
						int idx2=findNumberIndex(lines[n]);
						if(dishx!=null && !dishx.getName().isEmpty()){
							dishx.setKw(lines[n].trim());
							continue;
						}
						if(idx2<=0)
							continue;
						dishName=lines[n].substring(0,idx2).trim();	
						String	quty=extractNumber(lines[n].substring(idx2));
						if((lines[n].length()-3)>idx2)
						unit=lines[n].substring(idx2+3).trim();
						if(quty.isEmpty())
							continue;
						dishx = new Dish();
						dishx.setName(stripPackingTags(dishx,dishName));
						dishx.setQty(KdsCenter.parseFloatOrZero(quty));
						dishx.setUnit(unit);
						dishes2.add(dishx);
						kw=dishName="";
					}
				}
				
				// The ticket dish copies unit, qty, fs, kw and remark from the last parsed item
				// only; all items stay in dishes2.
				if(dishx!=null){
					if(!kw.isEmpty())
					dishx.setKw(kw);
					if(!remark.isEmpty())
					dishx.addBz(remark);
					dish.setUnit(dishx.getUnit());
					dish.setQty(dishx.getQty());
					dish.setOrg_qty(dishx.getQty());	
					dish.setFs(dishx.getFs());			
					dish.setKw(dishx.getKw());
					dish.addBz(dishx.getBz());
					if(hasDot)
						dish.setName(extractKeyword(dish, dishx.getName()));
					else if(makeMore==1&&!dishName.isEmpty())
						dish.setName(dishx.getName()+dishName);
					else if(makeMode&&!dishName.isEmpty())
						dish.setName(dishx.getName()+dishName);
					else
						dish.setName(dishx.getName());
					if(kpOrder)
						applyDeskConfig(dish);
				}
				if(tblMode&&!dishName.isEmpty())
					dish.setName(dishName.replaceAll("\\(Void\\)", ""));
				if(tblMode&& dish.getQty()==0)
					dish.setQty(1.0F);	
				dish.getName();
				dish.getKw();
				dish.setTimeout(findFilterValue(dish.getDesk(),dish.getName()));	
				if(dish.getDesk().contains("外卖"))
					dish.setIsTakout(1);
				// Refund tickets are queued for output and return at once, skipping the status
				// logging at the end.
				if(orderType.contains("退 菜 单")||orderType.contains("分单-退菜")) {
					outputQueue.offer(dish);
					return refundDish(dish,null,true);
				}
				if(orderType.contains("退菜单")){
					outputQueue.offer(dish);
					return refundDish(dish,null,makeMode);
				}
				if(orderType.contains("起菜单")){
					dish.setFs(57);	
					dishStatus=applyStatusToDish(dish,"起",false);
				}else if(orderType.contains("转菜单")){
					dish.setDeskid(fromDate7);
					dish.setDesk(toDate7);
					dishStatus=transferDishes(dish, null);	
				}else if(orderType.contains("转台单")||orderType.contains("换台单")){
					// A table change needs both tables; otherwise the status stays 0 and the
					// ticket is logged as failed.
					if(!fromDate7.isEmpty()&&!toDate7.isEmpty()){
						dish.setDesk(toDate7);
						dish.setDeskid(fromDate7);
						dishStatus=transferTable(dish);
					}
				}else if(orderType.contains("催菜")){
					// With several items each one is urged at the ticket's desk, and the status
					// returned is that of the last.
					if(dishes2.size()>1){
						for(Dish dish2:dishes2){
							dish2.setDesk(dish.getDesk());
							dish2.setFs(54);
							dishStatus=applyStatusToDish(dish2,"急",false);
						}
					}else{
					dish.setFs(54);	
					dishStatus=applyStatusToDish(dish,"急",false);						
					}
				}else
					dishStatus=addDish2(dish,dishes2);	
			}		
			if(dishStatus>0){
				if(dish.getFs()>=51){
					outputQueue.offer(dish);
				}										
				changed=true;
				// A status above 0 with an empty name is still logged as invalid when fs is below
				// 61.
				if(dish.getFs()<61&&dish.getName().trim().isEmpty()){
					errorLog.append("无效菜品SX："+dish.getDishString());
				}	
			}
			else
				errorLog.append("解析SX失败："+dish.getDishString());
		} catch (Exception e) {
			// Any exception while parsing, e.g. a label on the last line read with the next one,
			// logs the message and returns 0.
			errorLog.append("解析SX错误："+e.getLocalizedMessage());
			return 0;
		}
		return dishStatus;
	}	
	
    
    //returns whether the matching finished dish was restored
    public boolean cancelMatchingDish(Dish dish){
    	boolean found=false;
    	for(Dish dish1:finishedDishes){
				if (dish1.getReceive_time() == dish.getReceive_time()) {
					// A leading ">" on the finished dish's name still matches; only the first
					// match is restored.
					if((dish1.getName().equals(dish.getName())||dish1.getName().equals(">"+dish.getName()))&&dish1.getQtyUnit().equals(dish.getQtyUnit())){
						if(dish1.getDesk().equals(dish.getDesk())){
							found=restoreDone(dish1);								
							break;
						}
					}
				}
      }
    	return found;
    }
    
	public List<Dish> getUnfinishedDishes() {		
		List<Dish>dishes2 = new ArrayList<Dish>();		
		for(Dish dish:this.activeDishes2){
			if(dish.getFinish().equals("")||dish.getIsPost()==0)
				dishes2.add(dish);			
			// The check follows the add, so at most 16 dishes are returned.
			if(dishes2.size()>15)
				break;
		}
		return dishes2;		
	}

    
    
}
