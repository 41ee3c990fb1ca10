package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.Dish.Status;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.kds2.vo.KFilter;
import com.jaltavio.util.KdsCenter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.sentry.u3_2;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DishMgr {
	public static final String TAG="DishMgr";
	
	public enum KDSMode {
		PRE,
		COOK,
		ALL,
		BILL;
		
		public static KDSMode[] allModes() {
			return new KDSMode[] { PRE, COOK, ALL, BILL};
		}
	}

	public static int callingMaxDuration;
	public static int maxDuration;
	public static int notifyMaxDuration;
	
	public KDSMode mode;

	public boolean applyAlias = false;
	public int timeoutMinutes =15;  //菜品超时警告时间
	public int timeoutMinutes2 =15; //菜品超时警告时间
	public boolean autoPrint2 =false;
	public boolean pickupMode=false;
	public static boolean filterPaid;
	public boolean enabled=true;
	public boolean ready=false;
	public int alertMinutes=15;
	public int warnMinutes=5;
	public String lastBillId="";
	public int overtimeMinutes=45;
	public String atWord="at";
	public final List<Dish> activeDishes = new CopyOnWriteArrayList<Dish>();
	public final List<Dish> dishes = new CopyOnWriteArrayList<Dish>();
	
	//活动订单和已完成订单，持久化到本地文件
	public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<Dish>();
	public final List<Dish> finishedDishes = new CopyOnWriteArrayList<Dish>();
	//菜品汇总视图
	public final List<Dish> allDishes2 = new CopyOnWriteArrayList<Dish>();
	//外卖单列表
	public final List<Dish> takeoutDishes = new CopyOnWriteArrayList<Dish>();
	public final Queue<Dish> retryQueue = new ConcurrentLinkedQueue<Dish>();
	public final Queue<String> messageQueue = new ConcurrentLinkedQueue<String>(); //菜品下单播报
	public final Queue<Dish> changeQueue = new ConcurrentLinkedQueue<Dish>();
	
	public final List<Dish> changedDishes = new CopyOnWriteArrayList<Dish>();
	public final List<Dish> allDishes=new ArrayList<Dish>();
	public final List<Dish> historyDishes=new ArrayList<Dish>();
	public List<KFilter> filters=new ArrayList<KFilter>();
	public final List<KClient> clients=new ArrayList<KClient>();
	public final Map<Long, String> idNameMap=new HashMap<Long,String>();
	public boolean changed =false; // 改变时需要设置
	public boolean rebuilding=false; // 防止重复进入视图重建
	public int counter=0;
	public boolean changed2=false;
	public StringBuffer errorLog=new StringBuffer();
	public List<Dish> callingDishes=new CopyOnWriteArrayList<Dish>();
	public boolean strictMatch=true;
	public String note="";
	
	/**
	 * Each calling entry binds to the first bill seen at its desk: an entry with an empty billid
	 * takes dish2's billid here, and later dishes from another bill at the same desk are skipped.
	 * Code 62 sets dish2's fs to -1, so the fs>=0 check stops any further entries from changing
	 * it.
	 */
	public void applyCallingInfo(Dish dish2) {
		for(Dish dish: callingDishes) {
			if(dish.getDesk().equals(dish2.getDesk()) && dish2.getFs()>=0 ){
				if(!dish.getBillid().equals("") && !dish.getBillid().equals(dish2.getBillid()))
					continue;
				dish.setBillid(dish2.getBillid());
				if(dish.getFs()==67) {
					dish2.setTime_start(dish.getTime_start());
					dish2.setFsStr("起");
				}
				else if(dish.getFs()==66) {
					dish2.setFs(66);
				}
				else if(dish.getFs()==68) {
					dish2.setFs(68);
				}
				else if(dish.getFs()==64){
					dish2.setFsStr("急");
				}
				else if(dish.getFs()==62){
					dish2.setState(Status.DONE);
					dish2.setFs(-1);
				}
				else if(dish.getFs()==61){
					dish2.setFsStr("叫");
				}
			}
		}
	}
	
	/**
	 * With an empty billid, dishes are matched by desk instead of bill. Returns 0 when nothing
	 * matches.
	 */
	public int maxBillDuration(Dish dish2) {
		int ret=0;
		for(Dish dish: activeDishes2) {
			if(dish2.getBillid().equals("")) {
				if(dish2.getDesk().equals(dish.getDesk()) && dish.getDuration()>ret)
					ret=dish.getDuration();
			}
			else
			if(dish2.getBillid().equals(dish.getBillid()) && dish.getDuration()>ret)
				ret=dish.getDuration();
		}
		return ret;
	}
	
	public List<Dish> loadCallingNotify() {
		String str=KdsCenter.readInternalFile("callingNotify.json");
		if(!str.equals("")) {
			try {
				Gson g = new Gson();
				// callingDishes is replaced only when parsing gives a non-null list. Entries at or
				// above notifyMaxDuration are dropped. The returned list is the field itself.
				ArrayList<Dish> list = g.fromJson(str, new TypeToken<ArrayList<Dish>>() {
				}.getType());
				if (list != null) {
					callingDishes.clear();
					for (Dish d : list) {
						if(d.getDuration()<notifyMaxDuration)
							callingDishes.add(d);
					}
				}
				callingDishes.size();
			}
			catch(Exception ex) {
				u3_2.j0("callingNotify",str);
				u3_2.q(ex);
			}
		}
		return callingDishes;
	}
	
	/**
	 * Each file is read and parsed on its own, so a failure in one leaves the others loaded.
	 */
	public final void loadState() {
		Gson g=new Gson();
		String str;
		{
			str = KdsCenter.readInternalFile("OrgList.json");
			if (!str.equals("")) {
				try {
					ArrayList<Dish> list = g.fromJson(str, new TypeToken<ArrayList<Dish>>() {
					}.getType());
					activeDishes2.clear();
					for (Dish dish : list) {
						// An fs 1 dish older than callingMaxDuration is not dropped yet; it still
						// falls through to the maxDuration check below.
						if(dish.getFs()==1 && dish.getDuration()<callingMaxDuration) {
							activeDishes2.add(dish);
						}
						else if(dish.getDuration()<maxDuration) {
							activeDishes2.add(dish);
						}
						else{
							String name=dish.getName();
							String desk=dish.getDesk();
							int fs=dish.getFs();
							int duration=dish.getDuration();
						}
					}
				} catch (Exception ex) {
					u3_2.j0("Org", str);
					u3_2.q(ex);
				}
			}
		}
		{
			str = KdsCenter.readInternalFile("DoneList.json");
			if (!str.equals("")) {
				try {
					ArrayList<Dish> list = g.fromJson(str, new TypeToken<ArrayList<Dish>>() {
					}.getType());
					finishedDishes.clear();
					for (Dish dish : list) {
						if(dish.getFs()==1 && dish.getDuration()<callingMaxDuration) {
							finishedDishes.add(dish);
						}
						else if(dish.getDuration()<maxDuration)
							finishedDishes.add(dish);
					}
				} catch (Exception ex) {
					u3_2.j0("Done", str);
					u3_2.q(ex);
				}
			}
		}
		{
			str = KdsCenter.readInternalFile("FilterList.json");
			if (!str.equals("")) {
				try {
					filters = g.fromJson(str, new TypeToken<ArrayList<KFilter>>() {
					}.getType());
				} catch (Exception ex) {
					u3_2.j0("Filter", str);
					u3_2.q(ex);
				}
			}
		}
		{
			str = KdsCenter.readInternalFile("Foods.json");
			if (!str.equals("")) {
				try {
					ArrayList<Dish> list = g.fromJson(str, new TypeToken<ArrayList<Dish>>() {
					}.getType());
					allDishes2.clear();
					allDishes2.addAll(list);
				} catch (Exception ex) {
					u3_2.j0("Foods", str);
					u3_2.q(ex);
				}
			}
		}
		{
			str = KdsCenter.readInternalFile("DelayList.json");
			if(!str.equals("")) {
				try {
					ArrayList<Dish> list = g.fromJson(str, new TypeToken<ArrayList<Dish>>() {}.getType());
					changedDishes.clear();
					changedDishes.addAll(list);
				} catch (Exception ex) {
					u3_2.j0("Delay", str);
					u3_2.q(ex);
				}
			}
		}
		// State that was just loaded matches the files, so it is not dirty.
		changed=false;
	}
	
	public void saveState() {
		try {
			Gson g = new Gson();
			KdsCenter.writeInternalFile("OrgList.json", g.toJson(activeDishes2));
			KdsCenter.writeInternalFile("DoneList.json", g.toJson(finishedDishes));
			KdsCenter.writeInternalFile("FilterList.json", g.toJson(filters));
			List<Dish> tmpList=new ArrayList<Dish>();
			// Foods.json keeps only gds, name, unit, stock and the print setting, with qty 0. The
			// per-rebuild totals, qty2, fs and unions are rebuilt by rebuildFoodSummary and are
			// not saved.
			for(Dish d:allDishes2) {
				Dish dd=new Dish(d.getGds(),d.getName(),0.0F,d.getUnit(),d.getStock().floatValue());
				dd.setPrint(d.getPrint());
				tmpList.add(dd);
			}
			KdsCenter.writeInternalFile("Foods.json",  g.toJson(tmpList));
			KdsCenter.writeInternalFile("DelayList.json", g.toJson(changedDishes));
			// Reached only when every write succeeded. Otherwise changed keeps its value.
			changed = false;
		}
		catch(Exception ex) {
			u3_2.z();
			u3_2.q(ex);
		}
	}
	
	public void rebuildLists() {

		// Guards against nested rebuilds. The finally block clears the flag even when the body
		// throws or returns early.
		if(rebuilding) return;
		rebuilding=true;
		try {
			this.markDirty();
			takeoutDishes.clear();
			activeDishes.clear();
			this.dishes.clear();
			for (Dish dish : activeDishes2) {
				if (filterPaid && isOverdue(dish))
					continue;
				mergeDish(dish);
				if(dish.getState()!=Status.DONE)
					mergeUnionDish(dish);
				if (dish.getIsTakout() == 1) {
					takeoutDishes.add(dish);
				}
			}
			// 取最后一个非作废的合并项作为显示备注和状态
			for (Dish dish : activeDishes) {
				List<Dish> union = dish.getUnions();
				if (!union.isEmpty()) {
					// Any union item with fs 9 or above is skipped, not only fs 9. If none
					// qualifies, bz and fs keep the values from merging.
					for (int i = union.size(); i-- > 0; ) {
						Dish dd0 = (Dish) dish.getUnions().get(i);
						if (dd0.getFs() < 9) {
							dish.setBz(dd0.getName());
							dish.setFs(dd0.getFs());
							break;
						}
					}
				}
			}
		}
		finally {
			rebuilding=false;
		}
	}
	
	public Dish findSameDish(Dish d0){
		for(Dish d:activeDishes2) {
			if (d.getName().equals(d0.getName()) && d.getDesk().equals(d0.getDesk()) &&
					d.getUnit().equals(d0.getUnit()) &&
					d.getOrg_qty()==d0.getOrg_qty()) {
				// Unlike the finders below, sn and org_qty must match exactly, with no wildcard.
				if(d0.getSn()==d.getSn() && d.getFs()!=9 && d.getState()!=Status.DONE) {
					return d;
				}
			}
		}
		return null;
	}
	
	public Dish findMatchingDish(String desk,String name,float org_qty,String unit, int sn){
		// The first pass needs an exact quantity and the second accepts a larger one. sn 0 matches
		// any sn. A prefix match on the name is tried only when strictMatch is off and the name
		// has at least 2 characters.
		for(Dish d:activeDishes2) {
			if(d.getName().equals(name) && d.getDesk().equals(desk) &&
					d.getUnit().equals(unit) && 
					d.getQty()==org_qty &&
					(sn==0 || sn==d.getSn()) && 
					d.getFs()!=9 && d.getState()!=Status.DONE) {
				return d;
			}
		}
		
		for(Dish d:activeDishes2) {
			if (d.getName().equals(name) && d.getDesk().equals(desk) && d.getUnit().equals(unit) && 
				d.getQty()>=org_qty && 
				(sn==0 || sn==d.getSn()) && 
				d.getFs()!=9 && 
				d.getState()!=Status.DONE) {
				return d;
			}
		}
		
		if(name.length()>=2 && !this.strictMatch) {
			for(Dish d:activeDishes2) {
				if(d.getName().indexOf(name)==0 && 
						d.getDesk().equals(desk) && d.getUnit().equals(unit) && 
						d.getQty()>=org_qty &&
						(sn==0 || sn==d.getSn()) && 
						d.getFs()!=9 && d.getState()!=Status.DONE) {
					return d;
				}
			}
		}
		
		return null;
	}
	
	public Dish findDishWithQty(String desk,String name,String unit, int sn){
		for(Dish d:activeDishes2) {
			if(d.getName().equals(name) && d.getDesk().equals(desk) && 
					d.getUnit().equals(unit) && 
					d.getQty()>0 && 
					(sn==0 || sn==d.getSn()) && 
					d.getFs()!=9 && d.getState()!=Status.DONE) {
				return d;
			}
		}
		for(Dish d:activeDishes2) {
			if (d.getName().equals(name) && d.getDesk().equals(desk) && d.getUnit().equals(unit) && 
				d.getQty()>0 && 
				(sn==0 || sn==d.getSn()) && 
				d.getFs()!=9 && d.getState()!=Status.DONE) {
				return d;
			}
		}
		if(name.length()>=2 && !this.strictMatch) {
			for(Dish d:activeDishes2) {
				if(d.getName().indexOf(name)==0 && d.getDesk().equals(desk) && d.getUnit().equals(unit) && 
						d.getQty()>0 &&
						(sn==0 || sn==d.getSn()) && 
						d.getFs()!=9 && d.getState()!=Status.DONE) {
					return d;
				}
			}
		}
		return null;
	}
	
	/**
	 * Matches only fs 9 dishes that are not DONE.
	 */
	public Dish findCancelledDish(String desk,String name,float cquantity,String unit) {
		Dish ret=null;
		for(Dish d:activeDishes2) {
			if(d.getName().equals(name) && d.getDesk().equals(desk) && d.getUnit().equals(unit) && 
				d.getQty()>=cquantity && 
				d.getFs()==9 &&
				d.getState()!=Status.DONE) {
				return d;
			}
		}
		if(name.length()>=2 && !this.strictMatch) {
			for(Dish d:activeDishes2) {
				if(d.getName().indexOf(name)==0 && 
					d.getDesk().equals(desk) && d.getUnit().equals(unit) && 
					d.getQty()>=cquantity &&
					d.getFs()==9 &&
					d.getState()!=Status.DONE) {
					return d;
				}
			}
		}
		return ret;
	}
	
	public Dish findCallingDish(String desk,String name) {
		for(Dish d:activeDishes2) {
			if(d.getName().equals(name) && 
				d.getDesk().equals(desk) && 
				d.getFs()==1 && d.getState()!=Status.DONE) {
				return d;
			}
		}
		if(name.length()>=2 && !this.strictMatch) {
			for(Dish d:activeDishes2) {
				if(d.getName().indexOf(name)==0 && 
					d.getDesk().equals(desk) && 
					d.getFs()==1 && 
					d.getState()!=Status.DONE) {
					return d;
				}
			}
		}
		return null;
	}
	
	public void rebuildDoneView() {
		if(rebuilding) return;
		rebuilding=true;
		try {
			this.markDirty();
			takeoutDishes.clear();
			activeDishes.clear();
			this.dishes.clear();
			for (Dish dish : activeDishes2) {
				if (filterPaid && isOverdue(dish))
					continue;
				mergeDish(dish);
				if(dish.getState()!=Status.DONE)
					mergeUnionDish(dish);
				if (dish.getIsTakout() == 1) {
					takeoutDishes.add(dish);
				}
			}
			for (Dish dish : finishedDishes) {
				mergeDish(dish);
			}
		}
		finally {
			rebuilding=false;
		}
	}

	public Dish findById(long id) {
		// Ids of zero or below are treated as not found.
		if(id<=0) return null;
		for(Dish d:activeDishes2) {
			if(d.getId()==id) {
				return d;
			}
		}
		return null;
	}

	public void rebuildAllDeskView(){
		if(rebuilding) return;
		rebuilding=true;
		try{
			activeDishes.clear();
			// With no history the display list is left empty. Otherwise a placeholder desk with
			// receive_time 0 is added first, then the history is merged into it.
			if(historyDishes.isEmpty()) return;
			Dish d=new Dish();
			d.setReceive_time(0L);
			d.setDesk("全部");
			activeDishes.add(d);
			for(Dish ddd:historyDishes){
				mergeDish(ddd);
			}
		}
		finally {
			rebuilding=false;
		}
	}

	public void rebuildFoodSummary() {
		for(Dish dish:allDishes2) {
			dish.setBz("");
			dish.setQty(0.0F);
			dish.setQty2("0");
			dish.clearUnion();
			dish.setFs(0);
		}
		allDishes2.size();
		takeoutDishes.clear();
		for(Dish d:this.activeDishes2) {
			if(d.getState()==Status.DONE) continue;
			if(d.getIsTakout()==1) {
				takeoutDishes.add(d);
				// When disabled, takeout dishes are still listed in takeoutDishes but left out of
				// the food summary.
				if(!this.enabled) continue;
			}
			// Dishes with fs 9 are skipped, and so are printed dishes whose kw or bz contains
			// "不做".
			if(d.getFs()==9 || 
				(d.getIsprint()>0 && (d.getKw().contains("不做") || d.getBz().contains("不做"))))
				continue;
			String alias=d.getName();
			// In "tc" mode a leading ">" or "> " is stripped so these dishes merge with the plain
			// name.
			if(atWord.equals("tc")){
				if(alias.startsWith("> ")){
					alias=d.getName().substring(2);
				}
				else if(alias.startsWith(">")){
					alias=d.getName().substring(1);
				}
			}
			boolean found=false;
			for (Dish dish : allDishes2) {
				if(alias.equals(dish.getName()) && d.getUnit().equals(dish.getUnit())) {
					found=true;
					// The first dish counted into an entry sets its times and fs. A later dish
					// with a different fs resets the entry's fs to 0.
					if(dish.getQty()==0) {
						dish.setReceive_time(d.getReceive_time());
						dish.setTime(d.getTime());
						dish.setTime_start(d.getTime_start());
						dish.setFs(d.getFs());
					}
					else {
						if(dish.getFs()!=d.getFs()) {
							dish.setFs(0);
						}
					}
					if(d.getFs()!=9) {
						dish.setQty(dish.getQty()+d.getQty());
					}
					if(d.getFs()==1) {
						// qty2 adds up only fs 1 quantities and is shown with at most two
						// decimals, e.g. 1.5 + 2.25 gives "3.75".
						float qty2=KdsCenter.parseFloatOrZero(dish.getQty2());
						qty2+=d.getQty();
						DecimalFormat df=new DecimalFormat("##.##");
						String str2=df.format(qty2);
						dish.setQty2(str2);
					}
					dish.addUnionItem(d, d.getQty());
					// The summary entry's print setting is copied back onto the source dish.
					d.setPrint(dish.getPrint());
					
					dish.getQty();
					d.getQty();
					break;
				}
			}
			if(!found) {
				Dish dish=new Dish(d);
				dish.setName(alias);
				dish.setCate(getCateByName(alias));
				dish.addUnionItem(d, d.getQty());
				allDishes2.add(dish);
				
				d.getQty();
			}
		}
		this.saveState();
	}
	
	// 加菜
	public final void addDish(Dish d, boolean bDo) {
		mergeUnionDish(d);
		String name= d.getName();
		if (bDo) {
			// 按接收时间顺序插入
			int ix = 0;
			for (; ix < activeDishes2.size(); ix++) {
				if (activeDishes2.get(ix).getReceive_time() <= d.getReceive_time())
					continue;
				break;
			}
			if (ix < activeDishes2.size()) {
				activeDishes2.add(ix, d);
			} else {
				activeDishes2.add(d);
			}
		} else {
			activeDishes2.add(d);
		}
		// The active list is rewritten on every add. retryQueue only gets dishes with bFwd 0, and
		// no message is queued for fs 9.
		saveOrgList();
		if (d.getbFwd() == 0) {
			retryQueue.offer(d);
		}
		changeQueue.offer(d);
		if(d.getFs()!=9)
			messageQueue.offer(","+","+d.getName()+","+","+d.getQtyUnit());
	}


	public int getWarnMinutes() {
		return this.warnMinutes;
	}
	
	public boolean isPickupMode() {
		return pickupMode;
	}
	
	public boolean swapDesk(String bid1,String bid2) {
		boolean ret=false;
		for(Dish d:this.activeDishes2) {
			// Dishes whose bz already ends with "-换" are skipped, so a dish is swapped at most
			// once.
			if(d.getBz().endsWith("-换")) continue;
			if(d.getDesk().equals(bid1)) {
				d.setDesk(bid2);
				d.addBz("  "+bid1+"-换");
				ret=true;
			}
			else if(d.getDesk().equals(bid2)) {
				d.setDesk(bid1);
				d.addBz("  "+bid2+"-换");
				ret=true;
			}
			if(isDeliveryPlatform(bid2)){
				d.setIsTakout(1);
			}
			else{
				d.setIsTakout(0);
			}
		}
		return ret;
	}
	
	public int getAlertMinutes() {
		return this.alertMinutes;
	}

	public void saveFilters() {
		try {
			Gson g = new Gson();
			KdsCenter.writeInternalFile("FilterList.json", g.toJson(filters));
			changed = false;
		}
		catch(Exception ex) {
			u3_2.z();
			u3_2.q(ex);
		}
	}
	
	public void saveOrgList() {
		// Written with writeFileAtomic, while saveState uses writeInternalFile for the same file.
		KdsCenter.writeFileAtomic("OrgList.json",new Gson().toJson(activeDishes2));
	}
	
	public List<Dish> getDisplayList() {
		return activeDishes;
	}
	
	/**
	 * fs 11 dishes always use overtimeMinutes. Otherwise a positive per-dish notify_t replaces
	 * timeoutMinutes2. The check is inclusive here but strict in isOverdue.
	 */
	public boolean isWarning(Dish dish) {
		if(dish.getFs()==11)
			return dish.getDuration()>overtimeMinutes;
		else {
			if(dish.getNotify_t()>0)
				return dish.getDuration()>=dish.getNotify_t();
			return dish.getDuration()>=timeoutMinutes2;
		}
	}
	
	/**
	 * A positive per-dish timeout replaces timeoutMinutes.
	 */
	public boolean isOverdue(Dish dish) {
		if(dish.getFs()==11)
			return dish.getDuration()>overtimeMinutes;
		else {
			if(dish.getTimeout()>0)
				return dish.getDuration()>dish.getTimeout();
			return dish.getDuration()>timeoutMinutes;
		}
	}
	
	public boolean isDirty() {
		return changed;
	}
	
	public void setPickupMode(boolean pickup) {
		
		this.pickupMode=pickup;
		// Turning pickup on moves LEFT dishes to RIGHT, stamps doing_time and rebuilds the view.
		// Turning it off changes nothing else.
		if(pickupMode) {
			for(Dish d:activeDishes2) {
				if(d.getState()==Dish.Status.LEFT) {
					d.setState(Dish.Status.RIGHT);
					d.setDoing_time(System.currentTimeMillis());
				}
			}
			this.rebuildDoneView ();
		}
	}
	
	public void setAutoPrint(boolean val) {
		this.autoPrint2=val;
	}
	
	public boolean isAutoPrint() {
		return this.autoPrint2;
	}

	/**
	 * Read-and-clear: each change is reported once.
	 */
	public boolean consumeChanged() {
		boolean ret=this.changed2;
		changed2=false;
		return ret;
	}

	/**
	 * Builds the display order as four blocks: fs 4 first, then other states, then fs 6, then fs 1
	 * at the end, with DONE entries dropped. cou2 counts everything except fs 1, so it always
	 * points just before the fs 1 block. Example: input A(fs 6), B(fs 0), C(fs 4), D(fs 1) gives
	 * C, B, A, D.
	 */
	public List<Dish> sortDisplayList() {
		List<Dish> sortedDishes=new ArrayList<Dish> ();
		int cou2=0;
		int six=0;
		int six2=0;
		for(Dish d:activeDishes) {
			if(d.getState()==Status.DONE) continue;
			if(d.getFs()==4) {
				sortedDishes.add(six,d);
				six++;
				six2++;
			}
			else if(d.getFs()==6) {
				sortedDishes.add(cou2, d);
			}
			else if(d.getFs()==1) {
				sortedDishes.add(d);
				continue;
			}
			else{
				sortedDishes.add(six2,d);
				six2++;
			}
			cou2++;
		}
		return sortedDishes;
	}

	public Dish findActiveDish(String desk, String name) {
		for(Dish d:activeDishes2) {
			if(d.getName().equals(name) && 
					d.getDesk().equals(desk) && 
					d.getFs()!=9 && d.getState()!=Status.DONE) {
				return d;
			}
		}
		if(name.length()>=2 && !this.strictMatch) {
			for(Dish d:activeDishes2) {
				if(d.getName().indexOf(name)==0 && 
					d.getDesk().equals(desk)  && 
					d.getFs()!=9 && d.getState()!=Status.DONE) {
					return d;
				}
			}
		}
		return null;
	}
	
	public Queue<String> getPrintQueue() {
		return this.messageQueue;
	}

	public boolean hasFinishedSibling(Dish dish2) {
		// An empty finish value never counts as a match.
		if(dish2.getFinish().equals("")) return false;
		boolean ret=false;
		for(Dish dish: finishedDishes) {
			if (dish.getFinish().equals(dish2.getFinish())) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public Dish findByDst(String dstr) {
		Dish ret=null;
		for(Dish dish:activeDishes2) {
			if(dish.getDst().equals(dstr)) {
				ret=dish;
				break;
			}
		}
		return ret;
	}

	public Dish findDoneDish(String desk, String name, float fVal, String unit) {
		for(Dish d:finishedDishes) {
			if(d.getName().equals(name) && d.getDesk().equals(desk) && d.getUnit().equals(unit) && 
				d.getQty()>=fVal && d.getFs()!=9) {
				return d;
			}
		}
		// A prefix match needs at least 3 characters here, where the active-list finders need 2.
		if(name.length()>=3 && !this.strictMatch) {
			for (Dish d : finishedDishes) {
				if (d.getName().indexOf(name) == 0 && d.getDesk().equals(desk) && d.getUnit().equals(unit) &&
						d.getQty()>= fVal &&
						d.getFs() != 9) {
					return d;
				}
			}
		}
		return null;
	}

	public Dish findActiveById(long id) {
		if(id<=0) return null;
		Dish ret=null;
		for(Dish d:activeDishes2) {
			if(d.getState()!=Status.DONE && d.getState()!=Status.INVALID && d.getId()==id) {
				return d;
			}
		}
		return ret;
	}

	public boolean isDeskFree(Dish dish) {
		boolean ret=true;
		for(Dish d:this.activeDishes2) {
			// A desk counts as free when the only dishes left there have fs 9 or fs 1.
			if(!d.getDesk().equals(dish.getDesk()) || d.getFs()==9 || d.getFs()==1)
				continue;
			ret=false;
			break;
		}
		return ret;
	}

	public boolean restoreDone(Dish dish2) {
		if(dish2.getFs()==9) return false;
		boolean ret=false;
		// Only a DONE dish that is not already active is restored. The mode decides which side it
		// returns to, and it is moved out of finishedDishes.
		if(dish2.getState()==Status.DONE && !activeDishes2.contains(dish2)) {
			if(mode==DishMgr.KDSMode.PRE)
				dish2.setState(Status.LEFT);
			else
				dish2.setState(Status.RIGHT);
			if(KdsCenter.account.equals("9306116"))
				dish2.setbFwd(1);
			dish2.setFs(0);
			activeDishes2.add(dish2);
			this.historyDishes.add(dish2);
			finishedDishes.remove(dish2);
			changeQueue.offer(dish2);
			this.rebuildDoneView();
			changed = true;
			markDirty();
			ret=true;
		}
		return ret;
	}
	
}
