package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

//菜品管理类
public class DishMgr {
	public static int dishSeq=0;
	public boolean ready=false;
	public String lastMessage="";
	public String lastBillId="";
	public String atWord="at";
	public final List<Dish> dishes = new CopyOnWriteArrayList <Dish>();
	public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<Dish>();
	public final Queue<Dish> retryQueue = new ConcurrentLinkedQueue<Dish>();
	public boolean changed=false;
	public StringBuffer errorLog=new StringBuffer();

	/**
	 * Parses one printed kitchen ticket into a Dish and applies it as an add, refund, transfer,
	 * start or urge. Returns that call's result, or 0 when the text is blank, the ticket type is
	 * not handled, or parsing throws. The text must not be null, because the blank check sits
	 * outside the try.
	 */
	public int parseOrderText5(String text) {
		//--------------切分字符串-----------------------
		String lineres[]=new String[100];
		if(text.trim().isEmpty())return 0;
		int cntline=0;
		boolean dashbegin=false;
		try {
			text=text.trim();
			String [] originlines=text.split("\n");
			for (String s:originlines) {
				if(s.trim().isEmpty())continue;
				// This is tested on the raw line, before "- - " is rewritten to "----", so it
				// records the spaced-dash ticket layout. That layout changes where the header ends
				// and how names are cleaned.
				if(s.startsWith("- - "))dashbegin=true;
				// 替换全角冒号为半角冒号
				s=s.replace("：", ":").replace("====", "----").replace("- - ", "----").trim();
				lineres[cntline]=s;
				// At most 100 non-blank lines are kept, and the rest are dropped. Unused slots
				// stay null, which is what stops both scans.
				if(++cntline>99)break;
			}

			Dish d=new Dish();
			int typeret;
			String seatname="";
			String oldseatname="";
			String type=lineres[0];
			boolean takein=false;
			boolean convert=false;
			// 出现"桌名...人数"行的格式
			boolean hasDeskName=false;
			// 以分隔线结束头信息时，菜品解析从该行开始
			boolean dashEnd=false;
			int p=0;
			int pa=0;
			//-------------------读取头信息采集信息 --------------------
			int i=0;
			for(i=0;i<100;i++) {
				if(lineres[i]==null)break;
				if(lineres[i].startsWith("原桌位:") || lineres[i].startsWith("从桌台")||lineres[i].startsWith("原桌台:")||lineres[i].startsWith("原桌名:")||lineres[i].startsWith("原餐台")||lineres[i].startsWith("原桌号:")) {
					oldseatname=lineres[i].substring(4).trim();
				}else if (lineres[i].contains("转桌位:") || lineres[i].contains("转桌台:") || lineres[i].contains("新餐台")|| lineres[i].contains("新桌名:")||lineres[i].startsWith("转桌号:")){
					seatname=lineres[i].substring(4).trim();
				}else if (lineres[i].contains("转到桌台")){
					seatname=lineres[i].substring(5).replace(']', ' ').replace('[', ' ').trim();
				}else if (lineres[i].startsWith("From Table:")){
					oldseatname=lineres[i].substring(11).replace(']', ' ').replace('[', ' ').trim();
				}else if (lineres[i].startsWith("To Table:")){
					seatname=lineres[i].substring(9).replace(']', ' ').replace('[', ' ').trim();
				}else if(lineres[i].indexOf("餐桌:")>=0){
					// The desk value is on the following line, which is consumed here. If no line
					// follows, setDesk gets null.
					i++;
					d.setDesk(lineres[i].trim());
				}else if ((p=lineres[i].indexOf("单号:"))>=0){
					d.setBillid(lineres[i].substring(p+3).trim());
				}else if ((p=lineres[i].indexOf("订单号:"))>=0){
					d.setBillid(lineres[i].substring(p+4).trim());
				}else if ((p=lineres[i].indexOf("单据类型:"))>=0){
					type=lineres[i].substring(p+5).trim();
				}else if ((p=lineres[i].indexOf("桌台号:"))>=0){
					d.setDesk(lineres[i].substring(p+4).trim());
				}else if (((p=lineres[i].indexOf("打印时间:"))>=0) || ((p=lineres[i].indexOf("下单时间:"))>=0)){
					d.setTime(lineres[i].substring(p+5).trim());
				}else if ((p=lineres[i].indexOf("送达时间:"))>=0){
					d.setFsStr("预");
				}else if (lineres[i].indexOf("配送时间")>=0){
					int p1 = lineres[i].indexOf("【预定/");
					int p2 = lineres[i].indexOf("】");
					if(p1>0 && p2>p1) {
						// For "配送时间【预定/12:30】" this gives "12:30". The same closing bracket index
						// p2 is reused for the 【立即送达/ form.
						d.setTake_time(lineres[i].substring(p1+4, p2));
					}else {p1 = lineres[i].indexOf("【立即送达/");
						if(p1>0 && p2>p1) {
							d.setTake_time(lineres[i].substring(p1+6, p2));
						}
					}
				}else {
					int nmpos=lineres[i].indexOf("人数");
					// For a line like "桌名 A1 人数 4", the desk is the text between the label and 人数.
					// This layout sets hasDeskName, which later changes where the dish area starts
					// and how names are built.
					if(lineres[i].startsWith("桌名") && nmpos>3) {
						d.setDesk(lineres[i].substring(3,nmpos).trim());
						d.setPerson(extractNumber(lineres[i].substring(nmpos+3).trim()));
						hasDeskName=true;
					}
					if(lineres[i].startsWith("挂起单")) {
						d.setFs(1);
						type="制作单";
					}
					p=lineres[i].indexOf("点菜时间:");
					if(lineres[i].startsWith("整单备注")) {
						d.setBz(lineres[i].substring(5));
					}else {
						if(lineres[i].startsWith("点菜员:") && p>0) {
							d.setWaiter(lineres[i].substring(4,p).trim());
							d.setTime(lineres[i].substring(p+5).trim());
							break;
						}
						if(lineres[i].contains("类型:厨房分单")) {
							type="制作单";convert=true;
						}
						// "[退]" lines on a converted kitchen split, and "(退)" lines on a 退项单, skip
						// header parsing and turn the ticket into a refund.
						if((!convert || !lineres[i].startsWith("[退]")) && 
							!(type.contains("退项单") && lineres[i].startsWith("(退)"))) {
							if((p=lineres[i].indexOf("人数:"))>=0) {
								d.setPerson(extractNumber(lineres[i].substring(p+3).trim()));
							}else 
							if((p=lineres[i].indexOf("人"))>0 && d.getPerson().isEmpty()) {
								d.setPerson(extractNumber(lineres[i].substring(0,p).trim()));
							}
							else if ((p=(lineres[i].indexOf("桌台:")==-1?lineres[i].indexOf("台号:"):lineres[i].indexOf("桌台:")))>=0){
									d.setDesk(lineres[i].substring(p+3).trim());
							}else if((pa=lineres[i].indexOf("桌号:"))>=0 && (p=lineres[i].indexOf("班别:"))>pa){
								int p1=lineres[i].indexOf('-',pa+3);
								if(p1>0)d.setDesk(lineres[i].substring(pa+3,p1).trim());
								else d.setDesk(lineres[i].substring(pa+3,p).trim());
							}else if(pa>=0){
								int p1=lineres[i].lastIndexOf('-');
								if(p1>0)d.setDesk(lineres[i].substring(p1+1).trim());
								else d.setDesk(lineres[i].substring(pa+3).trim());
							}else if((p=lineres[i].indexOf("单注:"))>=0){
								d.setBz(lineres[i].substring(p+3).trim());
								// This reads the next stored line. A null or out-of-range line
								// throws, and the catch then returns 0.
								if(!lineres[i+1].contains("-------"))d.addBz(lineres[i+1].trim());
							}else if((p=lineres[i].indexOf("Order Time:"))>=0){
								// This takes exactly 20 characters after the label. A shorter line
								// throws and parsing returns 0.
								d.setTime(lineres[i].substring(p+11, p+31).trim());
							}else if(oldseatname.isEmpty()&& d.getDesk().isEmpty() && lineres[i].contains("-------")){
								lineres[i]="";
							}else {
								if(lineres[i].startsWith("点菜员:") || lineres[i].startsWith("操作员:") || lineres[i].startsWith("退菜人:")){
									d.setWaiter(lineres[i].substring(4).trim());
								}else if(lineres[i].startsWith("人数:")){
									d.setPerson(lineres[i].substring(3).trim());
								}else if(lineres[i].startsWith("落单时间:") || lineres[i].startsWith("退菜时间:")){
									d.setTime(lineres[i].substring(5).trim());
								}else if(lineres[i].startsWith("时间:")){
									d.setTime(lineres[i].substring(3).trim());
								}else if(lineres[i].startsWith("备注:")){
									d.setBz(lineres[i].substring(3).trim());
								}else if(lineres[i].startsWith("单注:")){
									d.setBz(lineres[i+1].trim());
								}else if(lineres[i].startsWith("牌号") && d.getDesk().isEmpty()){
									d.setDesk(lineres[i].substring(3).trim());
								}else if(lineres[i].startsWith("桌牌号") && d.getDesk().isEmpty()){
									d.setDesk(lineres[i].substring(4).trim());
								}else if(lineres[i].startsWith("流水号") && d.getDesk().isEmpty()){
									d.setDesk(lineres[i].substring(4).trim());
								}else if(lineres[i].startsWith("№")){
									// 忽略编号行
								}else if(lineres[i].equals("Waiter:")){
									d.setWaiter(lineres[i+1]);
								}else if(lineres[i].equals("TBL:")){
									d.setDesk(lineres[i+1]);
									takein=true;
								}else if(lineres[i].equals("GST:")){
									d.setPerson(lineres[i+1]);
								}else if(lineres[i].contains("Dine")){
									type="制作单";takein=true;
								}else if(lineres[i].contains("[Return]")){
									type = "退 菜 单";takein=true;
								}else if(lineres[i].contains("[Table Trans]")){
									type = "换台单";takein=true;
								}
								if(lineres[i].contains("后厨联")){
									type="制作单";
								}

								if((p=lineres[i].indexOf("美团外卖"))>=0){
									if(lineres[i].substring(p+4).trim().isEmpty()) {
										d.setDesk("美团"+lineres[i].substring(0, p).trim());
									}else
										d.setDesk("美团"+lineres[i].substring(p+4).trim());
									d.setIsTakout(1);
									if(d.getDesk().endsWith("----"))d.setDesk(d.getDesk().substring(0,d.getDesk().length()-4));
									// The platform line is blanked so the dish scan cannot read it
									// as a dish name.
									lineres[i]=" ";
								}else if ((p=lineres[i].indexOf("[美团]"))>=0 && d.getDesk().isEmpty()){
										d.setDesk("美团"+lineres[i].substring(p+4).trim());
								}else if ((p=lineres[i].indexOf("[自营外卖]"))>=0 && d.getDesk().isEmpty()){
										d.setDesk("外卖"+lineres[i].substring(p+6).trim());
										d.setIsTakout(1);
										lineres[i]=" ";
								}else if ((p=lineres[i].indexOf("[淘宝闪购]"))>=0 && d.getDesk().isEmpty()){
										d.setDesk("淘宝"+lineres[i].substring(p+6).trim());
										d.setIsTakout(1);
										lineres[i]=" ";
								}else if ((p=lineres[i].indexOf("淘宝闪购"))>=0 && d.getDesk().isEmpty()){
									if(lineres[i].substring(p+4).trim().isEmpty()) {
										d.setDesk("淘宝"+lineres[i].substring(0, p).trim());
									}else
										d.setDesk("淘宝"+lineres[i].substring(p+4).trim());
									d.setIsTakout(1);
									lineres[i]=" ";
								}else if ((p=lineres[i].indexOf("京东外卖"))>=0 && d.getDesk().isEmpty()){
									if(lineres[i].substring(p+4).trim().isEmpty()) {
										d.setDesk("京东"+lineres[i].substring(0, p).trim());
									}else
										d.setDesk("京东"+lineres[i].substring(p+4).trim());
									d.setIsTakout(1);
									lineres[i]=" ";
								}else if ((p=lineres[i].indexOf("订单号"))>=0){
										d.setBillid(lineres[i].substring(p+4).trim());
								}else {
									p=lineres[i].indexOf("叫号");
									if (dashbegin && p>=0 && d.getDesk().isEmpty()){
										d.setDesk(lineres[i].substring(p+3).trim());
									}
									// In the spaced-dash layout, the first long separator after a
									// bill id ends the header. i stays on it so the dish scan
									// starts there.
									if(dashbegin && !d.getBillid().isEmpty() && lineres[i].startsWith("----------")) {
										dashEnd=true;
										break;
									}
								}
							}
						}else type = "退 菜 单";
					}
				}
			}
			if(!dashEnd) i=1;

			//-------------取菜品-----------------
			if(type.contains("加 菜 单") || type.contains("厨 打 单") || type.contains("加菜单") || type.contains("厨打单")|| type.contains("分单")|| type.contains("催菜") 
					|| type.contains("退 菜 单") || type.contains("后厨联") || type.contains("制作单") || type.contains("退菜单") 
					|| type.contains("转菜单")|| type.contains("转台单")|| type.contains("换台单")|| type.contains("起菜单")) {
				ArrayList<Dish> children = new ArrayList<Dish>();
				String bz="";
				Dish cd = null;
				// With no closing separator, every line after headi belongs to the dish area.
				int footi=100;
				// 菜品区开始的分隔线所在行
				int headi=0;
				// 套餐/团购行之后的续行处理
				boolean inset=false;
				String kw="";
				String foot="";
				for(;i<100;i++) {
					if(lineres[i]==null)break;
					if(lineres[i].startsWith("操作时间"))d.setTime(lineres[i].substring(5).trim());
					else
					if(lineres[i].contains("名称") && lineres[i].contains("数量")) {
						foot="";
					}
					else
					if((lineres[i].contains("菜品") && lineres[i].contains("数量"))) {
						foot="";
						// A column header in the 桌名 layout restarts the search for the separator
						// that opens the dish area.
						if(hasDeskName) headi=0;
					}else if(i>1 && lineres[i-1].contains("品项") && lineres[i].contains("数量")) {
						foot="";
					}else {
						if(lineres[i].startsWith("下单时间")){
							d.setTime(lineres[i].substring(5).trim());
							// A 16-character minute time gets ":00" seconds appended.
							if(d.getTime().length()==16)d.setTime(d.getTime()+":00");
							continue;
						}
						if(lineres[i].startsWith("下单人")){
							d.setWaiter(lineres[i].substring(4).trim());
							continue;
						}
						p=lineres[i].indexOf("------------");
						if(headi==0) {
							// A separator opens the dish area only if at least three buffer slots
							// remain after it.
							if(p>=0 && 100-i>=3) headi=i;
							continue;
						}
						if(p>=0 && headi>0) {
							// Each later separator moves footi, so lines after it are handled as
							// footer.
							footi=i;
							continue;
						}
						if(i<footi && headi>0 && !lineres[i].isEmpty()) {
							String [] cols=lineres[i].split("\t",-1);
							// A tab row reads as name, quantity, then optional unit and method,
							// and is accepted only when the quantity is above 0.
							if(cols.length>=2 && KdsCenter.parseFloatOrZero(cols[1])>0) {
								cd = new Dish();
								cd.setName(stripPackingTags(cd,cols[0]));
								cd.setQty(KdsCenter.parseFloatOrZero(cols[1]));
								if (cols.length >=3) 
									cd.setUnit(cols[2].trim());
								if (cols.length >=4) 
									cd.setKw(cols[3]);
								children.add(cd);
								kw="";
								foot="";
								continue;
							}
							String lcols=lineres[i].trim();
							// A set-meal or voucher line is not a dish. Its text is kept as a
							// note, and the following lines are read as set continuation.
							if(!takein && !hasDeskName && (lcols.contains("美团")||lcols.contains("抖音")||
									lcols.contains("套餐")||lcols.contains("人餐"))&&(lcols.contains("人")||lcols.contains("餐")||lcols.contains("元"))) {
								bz=foot+lcols;
								d.setQty(0f);
								foot="";
								inset=true;
								continue;
							}
							if(lineres[i].startsWith("做法:")) {
								kw+=lineres[i].substring(3).trim();
								// The next line is merged unless it is a separator, and it is
								// skipped. Reading past the buffer throws into the catch.
								String next=lineres[i+1];
								if(next!=null && !next.startsWith("----")) {
									kw+=next;
									i=i+1;
								}
								continue;
							}
							if(lineres[i].startsWith("--口袋:")) {
								bz+=lineres[i].substring(5);
								continue;
							}
							if(lineres[i].startsWith("菜品备注:")) {
								bz+=lineres[i].substring(5);
								continue;
							}
							if(lineres[i].startsWith("---做法:")) {
								kw+=lineres[i].substring(6);
								continue;
							}
							if(lineres[i].startsWith("---备注:")) {
								bz+=lineres[i].substring(6);
								continue;
							}
							if(lineres[i].startsWith("-备注:")) {
								bz+=lineres[i].substring(4);
								continue;
							}
							if(lineres[i].startsWith("整单备注")) {
								bz+=lineres[i].substring(5);
								continue;
							}
							if(!hasDeskName && lineres[i].startsWith("(套)")) {
								bz+=lineres[i].substring(3);
								inset=true;
								continue;
							}
							if(takein && lineres[i].startsWith("*") && !foot.isEmpty()) {
								d.addBz(lineres[i].substring(1));
								continue;
							}
							if(lineres[i].startsWith("留言(下单备注):")) {
								bz+=lineres[i].substring(9);
								continue;
							}
							if(lineres[i].equals("(等叫)")) {
								d.setFs(1);
								if(cd!=null)cd.setFs(1);
								continue;
							}
							// 菜名可能跨多行，末尾为数量和单位
							foot += lcols;
							// The name may span lines, so text accumulates in foot until its last
							// space, or closing bracket, is followed by a number. For "Tofu 2份",
							// if extractNumber returns "2", the quantity is 2 and the unit is "份".
							p=foot.lastIndexOf(" ");
							if(p<=0)p=foot.lastIndexOf(")");
							if(p<=0)p=foot.lastIndexOf("）");
							if(p>0) {
								p++;
								String qtys=foot.substring(p);
								String num=extractNumber(qtys);
								if(!num.isEmpty()) {
									cd = new Dish();
									String name=foot.substring(0,p).trim();
									if(inset && name.startsWith("-"))name=name.substring(1);
									if(dashbegin) {
										cd.setName(stripPackingTags(cd,name));
										cd.setName(cleanDashName(cd,cd.getName()));
									}else if(hasDeskName) {
										cd.setName(stripPackingTags(cd,stripPackingTags(cd,name)));
									}else {
										cd.setName(stripPackingTags(cd,name));
									}
									cd.setQty(KdsCenter.parseFloatOrZero(num));
									cd.setUnit(qtys.substring(qtys.indexOf(num)+num.length()));
									children.add(cd);
									kw="";
									foot="";
								}
								continue;
							}
							if(inset) {
								// Inside a set, a line without a quantity either starts the next
								// item name, with its "(退)-", "-" or "*" prefix removed, or is
								// added to the note.
								if(lcols.startsWith("(退)-")) {
									foot=lcols.substring(4);
								}else if(lcols.startsWith("(")) {
									foot=lcols;
								}else {
									if(!lcols.startsWith("-") && !lcols.startsWith("*")) {
										bz+=lcols;
										continue;
									}
									foot=lcols.substring(1);
								}
								inset=false;
							}
							continue;
						}
						if(i>footi) {
							if(lineres[i].startsWith("退菜原因:")) {
								d.addBz(lineres[i].substring(5).trim());
							}else if(lineres[i].startsWith("合计:")) {
								d.setAmt(lineres[i+1].trim());
							}else if(lineres[i].startsWith("CODE:")){
								String s=lineres[i+1].trim();
								int p1=s.indexOf('*');
								int p2=s.indexOf('*',p1+1);
								// "*123*" gives id 123. Anything outside the first two '*' is
								// ignored.
								if(p2>p1&&p1>=0)d.setId(KdsCenter.parseLongOrZero(s.substring(p1+1, p2)));
							}else if(lineres[i].startsWith("备注：")||lineres[i].startsWith("备注:")){
								String s=lineres[i].substring(3).trim();
								int p1=s.indexOf("收餐人隐私号");
								int p2=s.indexOf("餐具");
								// The text from 收餐人隐私号 through 餐具 is dropped. "A收餐人隐私号x餐具B" leaves
								// "AB" in the note.
								if(p1>=0 && p2>p1) {
									if(p1>0)bz+=s.substring(0, p1);
									if(p2>0)bz+=s.substring(p2+2);
								}else bz+=s;
							}
							if(dashbegin && !foot.isEmpty() && cd!=null) {
								cd.setName(cd.getName()+foot);foot="";
							}
						}
					}
				}
				// Only the last parsed dish is copied onto d. Every parsed dish is passed
				// separately in children.
				if(cd!=null) {
					if(!kw.isEmpty())cd.setKw(kw);
					if(!bz.isEmpty())cd.addBz(bz);
					d.setUnit(cd.getUnit());
					d.setQty(cd.getQty());
					d.setOrg_qty(cd.getQty());
					d.setFs(cd.getFs());
					d.setKw(cd.getKw());
					d.addBz(cd.getBz());
					if(dashbegin) {
						d.setName(cleanDashName(d,cd.getName()));
					}else if(hasDeskName && !foot.isEmpty()) {
						d.setName(cd.getName()+foot);
					}else {
						d.setName(cd.getName());
					}
					if(convert)applyKitchenSplit(d);
				}
				if(takein && !foot.isEmpty()) {
					d.setName(foot.replaceAll("\\(Void\\)", ""));
				}
				if(takein && d.getQty().floatValue()==0.0F) {
					// On this layout, a ticket with no quantity counts as one portion.
					d.setQty(1.0F);
				}
				d.setTimeout(getDishTimeout(d.getDesk(), d.getName()));
				if(d.getDesk().contains("外卖"))d.setIsTakout(1);
				if(type.contains("退 菜 单") || type.contains("分单-退菜") ) {
					// The refund is queued before refundDish runs and returns early. It stays
					// queued even if refundDish throws, and it never sets changed.
					outputQueue.offer(d);
					return refundDish(d,null,true);
				}
				if(type.contains("退菜单")) {
					outputQueue.offer(d);
					if(hasDeskName)
						return refundDish(d,null,true);
					return refundDish(d,null,false);
				}
				if (type.contains("起菜单")){
					d.setFs(57);
					typeret=applyStatusToDish(d, "起",false);
				}else if (type.contains("转菜单")) {
					d.setDeskid(oldseatname);
					d.setDesk(seatname);
					typeret=transferDishes(d,null);
				}else if (type.contains("转台单") || type.contains("换台单")) {
					// A table change needs both the old and the new seat. Otherwise it returns 0
					// and is logged as a failure.
					if(!oldseatname.isEmpty()&&!seatname.isEmpty()) {
						d.setDesk(seatname);
						d.setDeskid(oldseatname);
						typeret=transferTable(d);
					}else typeret=0;
				}else if (type.contains("催菜")){
					// With several urged dishes, each is marked separately, and typeret holds only
					// the last child's result.
					if(children.size()>1) {
						typeret=0;
						for(Dish child:children) {
							child.setDesk(d.getDesk());
							child.setFs(54);
							typeret=applyStatusToDish(child, "急",false);
						}
					}else {
						d.setFs(54);
						typeret=applyStatusToDish(d, "急",false);
					}
				}else {
					typeret=addDish2(d,children);
				}
			}else {
				typeret=0;
			}
			if(typeret>0) {
				if(d.getFs()>=51)outputQueue.offer(d);
				changed=true;
				// A nameless dish below fs 61 is logged, but the success result is still returned.
				if(d.getFs()<61 && d.getName().trim().isEmpty()) {
					errorLog.append("无效菜品NK：").append(d.getDishString());
				}
				return typeret;
			}
			errorLog.append("解析NK失败：").append(d.getDishString());
			return typeret;
		} catch (Exception e) {
			errorLog.append("解析NK错误：").append(e.getLocalizedMessage());
			return 0;
		}
	}

}
