/*
 * Holds one order line with its desk, bill, name, quantity, unit, state and timestamps, and can
 * also act as a merged item that groups other Dish objects with a quantity for each. The copy
 * constructor and addUnionItem fill unionItems, doneCount and the kw tally, and the getUnions*
 * sorters rebuild unionList from unionItems. recoverUnions reads that list, so one of the sorters
 * must run before it. Duration helpers measure from time_start, receive_time, doing_time,
 * done_time or the parsed time string. getTextBillString fills a ConfigTemplate from the fields. A
 * static counter shared by every instance keeps receive times strictly increasing.
 */
package com.jaltavio.kds2.vo;

import android.annotation.SuppressLint;

import app.support.ConfigTemplate;

import io.sentry.android.core.SentryLogcatAdapter;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Dish
{
	public static final int DESK_TYPE_EMPTY = -1;
	public static final int DESK_TYPE_CHECKOUT = 23;

	/**
	 * The DISH_TYPE_* codes from NORMAL to SELF are the fs values that getFsStr turns into
	 * single-character labels and that setFsStr parses back.
	 */
	public static final int DISH_TYPE_NORMAL = 0;
	public static final int DISH_TYPE_WAIT = 1;
	public static final int DISH_TYPE_ADD = 3;
	public static final int DISH_TYPE_FAST = 4;
	public static final int DISH_TYPE_STOP = 6;
	public static final int DISH_TYPE_RISE = 7;
	public static final int DISH_TYPE_SLOW = 8;
	public static final int DISH_TYPE_VOID = 9;
	public static final int DISH_TYPE_SCHE = 11;
	public static final int DISH_TYPE_SELF = 12;

	public static final int DISH_TYPE_MSG = 55;

	public static final int DISH_NEED_FOLLOW = 30;

	/**
	 * Some DISH_TO_* codes (51, 54, 57, 59, 61, 64, 67, 71) also have labels in getFsStr, so fs
	 * can hold them as well as the DISH_TYPE_* codes.
	 */
	public static final int DISH_TO_RIGHT = 41;
	public static final int DISH_TO_DONE = 42;
	public static final int DISH_TO_PART_DONE = 43;
	public static final int DISH_TO_REVERT = 47;
	public static final int DISH_TO_DEL = 49;
	public static final int DISH_TO_NORMAL = 50;
	public static final int DISH_TO_WAIT = 51;
	public static final int DISH_TO_HURRY = 54;
	public static final int DISH_TO_STOP = 56;
	public static final int DISH_TO_RISE = 57;
	public static final int DISH_TO_SLOW = 58;
	public static final int DISH_TO_VOID = 59;

	public static final int DISH_TO_ALL_NORMAL = 60;
	public static final int DISH_TO_ALLWAIT = 61;
	public static final int DISH_TO_ALLDONE = 62;
	public static final int DISH_TO_ALLHURRY = 64;
	public static final int DISH_TO_ALLSTOP = 65;
	public static final int DISH_TO_ALLRISE_PRE = 66;
	public static final int DISH_TO_ALLRISE = 67;
	public static final int DISH_TO_ALLRISE_END = 68;
	public static final int DISH_TO_ALLVOID = 69;
	public static final int DISH_TO_DESK = 70;
	public static final int DISH_TO_ALLDESK = 71;
	public static final int DISH_TO_ALLUNION = 72;

	public static final int DESK_TO_CHANGEPEOPLE = 75;

	public static final int DISH_TO_CHANGE_REQ = 77;
	public static final int DISH_TO_CHANGE_QTY = 78;

	public static final int CATE_TO_ALLHURRY = 74;

	/**
	 * Defaults to 0 and changes only through setUuid or the copy constructor.
	 */
	private long uuid = 0;
	/**
	 * Both field-setting constructors start a dish in LEFT, not NEW.
	 */
	public enum Status
	{
		NEW, LEFT, RIGHT, SEND, DONE, INVALID, DUPLICATE
	}

	/**
	 * Copies the fields one by one, receive_time included, so the copy sorts level with its source
	 * in the time-based sorters. unionList stays null, and doneCount, isprint, print and dura
	 * start at 0 whatever the source holds.
	 */
	public Dish(Dish dish)
	{
		this.uuid = dish.uuid;
		this.id = dish.getId();
		this.billid = dish.getBillid();
		this.deskid = dish.getDeskid();
		this.desk = dish.getDesk();
		this.time = dish.getTime();
		this.gds = dish.getGds();
		this.name = dish.getName();
		this.unit = dish.getUnit();
		this.cate = dish.getCate();
		this.qty = dish.getQty();
		this.prc = dish.getPrc();
		this.amt = dish.getAmt();
		this.state = dish.getState();

		this.kw = dish.getKw();
		this.fs = dish.getFs();
		this.sn = dish.getSn();
		this.finish = dish.getFinish();
		this.dst = dish.getDst();
		this.qty2 = dish.getQty2();
		this.waiter = dish.getWaiter();
		this.td = dish.getTd();
		this.modify = dish.modify;
		this.timeout = dish.timeout;
		this.notify_t = dish.notify_t;
		this.person = dish.getPerson();
		this.bz = dish.getBz(); 
		this.isPost = dish.isPost;
		this.stock = dish.stock;
		this.chef = dish.chef;
		this.delivery = dish .delivery;
		this.receive_time = dish.receive_time;
		this.doing_time = dish.doing_time; 
		this.done_time = dish.done_time;
		this.time_start = dish.time_start;
		this.isTakout = dish.isTakout;
		this.take_time = dish.take_time;
		this.expt = dish.expt;
		this.page = dish.page;
		this.srcIP = dish.srcIP;
		this.bFwd = dish.bFwd;
		this.bFlw = dish.bFlw;
		this.ord = dish.ord;
		this.route = dish.route;
		this.color = dish.color;
		this.doing_qty = dish.doing_qty;
		// A source with org_qty 0 gives its current qty as the copy's original quantity, e.g. qty
		// 3 with org_qty 0 gives org_qty 3.
		if (dish.org_qty != 0)
			this.org_qty = dish.org_qty;
		else
			this.org_qty = dish.qty;
		this.rtn_qty = dish.rtn_qty;
		// New maps hold the same Dish keys and tallies, so changes to the copy's maps do not reach
		// the source's maps, but the member dishes are shared.
		unionItems = new LinkedHashMap<Dish, Float>();
		unionItems.putAll(dish.unionItems);
		kouwItems = new TreeMap<String, Float>();
		kouwItems.putAll(dish.kouwItems);
	}

	/**
	 * Whole minutes from this dish's receive_time to the other's, truncated toward zero: 150000 ms
	 * gives 2. The result is negative when the other dish came in first.
	 */
	public int getDuration(Dish dish)
	{
		return (int) ((dish.receive_time - receive_time) / 1000l / 60l);
	}

	private long id = 0;
	private String billid = "";
	private String deskid = "";
	private String desk = "";
	private String person = "";
	/**
	 * Parsed as "yyyy-MM-dd HH:mm:ss" by getOrderDuration and getOrderDuration2.
	 */
	private String time = "";
	private String take_time = "";
	/**
	 * Epoch milliseconds from newReceiveTime, unique and increasing unless set directly.
	 */
	private long receive_time = 0;
	private long doing_time = 0;
	private long done_time = 0;
	private String gds = "";
	private String name = "";
	private String unit = "";
	private String cate = "";
	/**
	 * getRemainQtyUnit and the REMAIN template field compute the remainder as org_qty - doing_qty
	 * - qty.
	 */
	private Float qty;
	private Float doing_qty;
	private Float org_qty;
	private Float rtn_qty;
	private String prc;
	private String amt;
	private Status state;

	private String kw;
	private int fs;
	private int sn;
	private String finish;
	private String dst;
	private String srcIP;

	private String qty2;
	private String waiter;
	private String td;
	private String bz;

	private long modify;
	private int timeout;
	private int notify_t;
	private Float stock;

	private int isprint;
	private int print;
	private int isPost;
	private int bFwd;
	private int bFlw;
	/**
	 * Defaults to 100 and is the primary sort key in getUnionsByOrd.
	 */
	private int ord;
	private transient int color;

	/**
	 * Counts member dishes that were DONE or had fs VOID when passed to addUnionItem. Only
	 * clearUnion resets it.
	 */
	private transient int doneCount;
	/**
	 * Base time for getDuration, getDuration2, getDurationMin, getDurationTime and getSecond.
	 * setDuration shifts it back to fake an elapsed time.
	 */
	private long time_start;

	private int isTakout; // 0-不是，1-是外卖
	private transient String expt;
	private transient String page;
	private transient int route;
	private transient int dura;
	private String chef;
	private String delivery;

	// 以下为合并项
	private transient HashMap<Dish, Float> unionItems;
	/**
	 * Quantities summed per kw string, with takeout items under a prefixed key. TreeMap keeps the
	 * keys in natural String order for getKouws.
	 */
	private transient TreeMap<String, Float> kouwItems;
	/**
	 * Rebuilt by every getUnions* call and read by recoverUnions. It stays null until one of those
	 * calls runs.
	 */
	private transient List<Dish> unionList = null;

	/**
	 * Every field gets a non-null default, so the string comparisons and Float arithmetic
	 * elsewhere work on a fresh dish.
	 */
	public Dish()
	{
		qty = 0.0f;
		doing_qty = 0.0f;
		org_qty = 0.0f;
		rtn_qty = 0.0f;
		stock = 0.0f;
		prc = "";
		amt = "";
		state = Status.LEFT;
		kw = "";
		fs = 0;
		sn = 0;
		finish = "";
		dst = "";
		srcIP = "";
		qty2 = "";
		waiter = "";
		td = "";
		bz = "";
		modify = 0;
		timeout = 0;
		notify_t = 0;
		isprint = 0;
		print = 0;
		isPost = 0;
		bFwd = 0;
		bFlw = 0;
		ord = 100;
		color = 0;
		doneCount = 0;
		time_start = 0;
		isTakout = 0;
		expt = "";
		page = "";
		route = 0;
		dura = 0;
		chef = "";
		delivery = "";

		unionList = null;
		unionItems = new LinkedHashMap<Dish, Float>();
		kouwItems = new TreeMap<String, Float>();
		// receive_time is taken before the clock is read for time_start and modify, so the two
		// normally differ by a few milliseconds. setDuration(0) relies on that small gap.
		newReceiveTime();
		time_start = modify = System.currentTimeMillis();
	}

	/**
	 * Applies the same defaults as the no-argument constructor, then the five given values. Desk,
	 * cate and the other strings stay empty.
	 */
	public Dish(String gds_, String name_, float qty_, String unit_, float stock_)
	{
		qty = 0.0f;
		doing_qty = 0.0f;
		org_qty = 0.0f;
		rtn_qty = 0.0f;
		stock = 0.0f;
		prc = "";
		amt = "";
		state = Status.LEFT;
		kw = "";
		fs = 0;
		sn = 0;
		finish = "";
		dst = "";
		srcIP = "";
		qty2 = "";
		waiter = "";
		td = "";
		bz = "";
		modify = 0;
		timeout = 0;
		notify_t = 0;
		isprint = 0;
		print = 0;
		isPost = 0;
		bFwd = 0;
		bFlw = 0;
		ord = 100;
		color = 0;
		doneCount = 0;
		time_start = 0;
		isTakout = 0;
		expt = "";
		page = "";
		route = 0;
		dura = 0;
		chef = "";
		delivery = "";

		unionList = null;
		unionItems = new LinkedHashMap<Dish, Float>();
		kouwItems = new TreeMap<String, Float>();
		newReceiveTime();
		time_start = modify = System.currentTimeMillis();

		this.gds = gds_;
		this.name = name_;
		this.qty = qty_;
		this.unit = unit_;
		this.stock = stock_;
	}

	/**
	 * Shared by every Dish in the process and written only by newReceiveTime.
	 */
	private static long last_recv_time = 0;

	// receive times are kept strictly increasing across all dishes
	public void newReceiveTime()
	{
		receive_time = System.currentTimeMillis();
		if (receive_time <= last_recv_time)
			receive_time = last_recv_time + 1;
		last_recv_time = receive_time;
	}

	/**
	 * Removes every earlier occurrence before appending, so the text appears once, at the end: bz
	 * "AB" plus "A" gives "BA".
	 */
	public void addBz(String str)
	{
		bz = bz.replace(str, "");
		bz = bz + str;
	}

	public void addExpt(String str)
	{
		expt = expt.replace(str, "");
		expt = expt + str;
	}

	/**
	 * A member that is DONE or has fs VOID counts toward doneCount and is left out of the kw
	 * tally. Any other member adds its quantity to the kw tally unless the key is empty. Passing
	 * the same dish twice replaces its unionItems quantity but counts it again in doneCount or the
	 * tally.
	 */
	public void addUnionItem(Dish dish, Float qty)
	{
		unionItems.put(dish, qty);
		modify = System.currentTimeMillis();
		if (dish.getState() == Status.DONE)
		{
			doneCount++;
		} else if (dish.getFs() == DISH_TYPE_VOID)
		{
			doneCount++;
		} else
		{
			String kw = dish.getKw();
			// The prefix keeps takeout quantities apart from the same kw eaten in. A takeout dish
			// with an empty kw is still tallied, under the bare prefix.
			if (dish.isTakout == 1) kw = "[外]" + kw;
			if (!kw.equals(""))
			{
				// Example: members with kw "x" and quantities 2 then 1 leave kouwItems holding
				// x=3.
				if (kouwItems.containsKey(kw)) qty = (kouwItems.get(kw) == null ? 0 : kouwItems.get(kw))
						+ qty;
				kouwItems.put(kw, qty);
			}
		}
	}

	/**
	 * unionList is left as it is, so recoverUnions can rebuild the members after a clear.
	 */
	public void clearUnion()
	{
		unionItems.clear();
		doneCount = 0;
		kouwItems.clear();
	}

	/**
	 * Adds to rtn_qty. Any nonzero total hides the REMAIN template field.
	 */
	public void voidQty(Float qty)
	{
		rtn_qty += qty;
	}

	/**
	 * Needs gds, name, kw and unit to match exactly. fs must be equal, or one side 0 and the other
	 * 7 (NORMAL and RISE), so those two can merge.
	 */
	public boolean compareUnion(Dish dish)
	{
		if (gds.equals(dish.gds) && name.equals(dish.name) && kw.equals(dish.kw) && unit.equals(dish.unit))
		{
			return fs == dish.fs || (fs == 0 && dish.fs == 7) || (fs == 7 && dish.fs == 0);
		} else
		{
			return false;
		}
	}

	/**
	 * Same identity check as compare, without fs.
	 */
	public boolean compareNoFs(Dish dish)
	{
		return gds.equals(dish.gds) && name.equals(dish.name) && kw.equals(dish.kw) && unit.equals(dish.unit);
	}

	public boolean compare(Dish dish)
	{
		return gds.equals(dish.gds) && name.equals(dish.name) && kw.equals(dish.kw) && unit.equals(dish.unit)
				&& fs == dish.fs;
	}

	/**
	 * Uses each member's current qty rather than the quantity stored when it was added. doneCount
	 * and kouwItems are not rebuilt. unionList must already be filled by a getUnions* call.
	 */
	public void recoverUnions()
	{
		unionItems.clear();
		for (Dish dish : unionList)
		{
			unionItems.put(dish, dish.getQty());
		}
	}

	/**
	 * Oldest receive_time first. The long difference is cast to int for the comparator result.
	 */
	public List<Dish> getUnions()
	{
		unionList = new ArrayList<Dish>(unionItems.keySet());
		Collections.sort(unionList, new Comparator<Dish>()
		{
			@Override
			public int compare(Dish dish1, Dish dish2)
			{
				return (int) (dish1.getReceive_time() - dish2.getReceive_time());
			}
		});
		return unionList;
	}

	/**
	 * Members are sorted by ord. A DONE member's ord is replaced with the low 15 bits of its
	 * receive_time (0–32767) plus 28800000, which places it after any ord below that value. Ties
	 * fall back to those low bits, and DONE members still get the offset. Example: two non-done
	 * members with ord 100 and low bits 5 and 9 sort 5 first, and a DONE member with ord 1 still
	 * sorts after both.
	 */
	public List<Dish> getUnionsByOrd()
	{
		unionList = new ArrayList<Dish>(unionItems.keySet());
		Collections.sort(unionList, new Comparator<Dish>()
		{
			@Override
			public int compare(Dish dish1, Dish dish2)
			{
				int ord1 = dish1.getOrd();
				int ord2 = dish2.getOrd();
				if (getState2(dish1) == Status.DONE)
				{
					ord1 = (int) (dish1.getReceive_time() & 0x7FFF) + 28800000;
				}
				if (getState2(dish2) == Status.DONE)
				{
					ord2 = (int) (dish2.getReceive_time() & 0x7FFF) + 28800000;
				}
				if (ord1 == ord2)
				{
					ord1 = (int) (dish1.getReceive_time() & 0x7FFF);
					ord2 = (int) (dish2.getReceive_time() & 0x7FFF);
					if (getState2(dish1) == Status.DONE)
					{
						ord1 += 28800000;
					}
					if (getState2(dish2) == Status.DONE)
					{
						ord2 += 28800000;
					}
				}
				return ord1 - ord2;
			}
		});
		return unionList;
	}

	/**
	 * Ascending id cast to int, with DONE members given the 28800000 offset so they sort after ids
	 * below that value.
	 */
	public List<Dish> getUnionsOrderById()
	{
		unionList = new ArrayList<Dish>(unionItems.keySet());
		Collections.sort(unionList, new Comparator<Dish>()
		{
			@Override
			public int compare(Dish dish1, Dish dish2)
			{
				int ord1 = (int) dish1.getId();
				int ord2 = (int) dish2.getId();
				if (getState2(dish1) == Status.DONE) ord1 += 28800000;
				if (getState2(dish2) == Status.DONE) ord2 += 28800000;
				return ord1 - ord2;
			}
		});
		return unionList;
	}

	/**
	 * Ascending receive_time cast to int, with DONE members given the same 28800000 offset.
	 */
	public List<Dish> getUnionsOrderByTime()
	{
		unionList = new ArrayList<Dish>(unionItems.keySet());
		Collections.sort(unionList, new Comparator<Dish>()
		{
			@Override
			public int compare(Dish dish1, Dish dish2)
			{
				int ord1 = (int) dish1.getReceive_time();
				int ord2 = (int) dish2.getReceive_time();
				if (getState2(dish1) == Status.DONE) ord1 += 28800000;
				if (getState2(dish2) == Status.DONE) ord2 += 28800000;
				return ord1 - ord2;
			}
		});
		return unionList;
	}

	/**
	 * Elapsed mm:ss since time_start. Minutes are not capped: 3725 s gives "62:05".
	 */
	@SuppressLint("DefaultLocale")
	public String getDuration2()
	{
		long sec = (System.currentTimeMillis() - time_start) / 1000l;
		int min = (int) (sec / 60);
		sec = sec % 60;
		return String.format("%02d:", min) + String.format("%02d", sec);
	}

	/**
	 * Whole minutes since time_start, truncated.
	 */
	public int getDuration()
	{
		return (int) ((System.currentTimeMillis() - time_start) / 1000l / 60l);
	}

	/**
	 * Example: 30 s gives "<1", 5 min gives "5", 42 gives "42", 1000 gives "1000", and 1001 or
	 * more gives "999".
	 */
	@SuppressLint("DefaultLocale")
	public String getDurationMin()
	{
		try
		{
			int min = (int) ((System.currentTimeMillis() - time_start) / 1000l / 60l);
			if (min > 1000)
			{
				return "999";
			} else if (min >= 10)
			{
				return String.format("%02d", min);
			} else if (min >= 1)
				return String.format("%d", min);
			else
				return "<1";
		} catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Elapsed h:mm since time_start: 125 min gives "2:05", 10 h 59 min gives "10:59", and 11 hours
	 * or more gives "-:--".
	 */
	@SuppressLint("DefaultLocale")
	public String getDurationTime()
	{
		try
		{
			long msec = System.currentTimeMillis() - time_start;
			int hour = (int) (msec / 1000l / 60l / 60l);
			int min = (int) (msec / 1000l / 60l % 60);
			if (hour > 10)
			{
				return "-:--";
			} else
				return String.format("%d:%02d", hour, min);
		} catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Countdown to doing_time plus duration minutes, clamped at zero. Example: doing_time 90 s ago
	 * with duration 5 leaves 210 s, giving "03:30". Once past, it shows "00:00".
	 */
	@SuppressLint("DefaultLocale")
	public String getDurationTimer(int duration)
	{
		long msec = doing_time + duration * 60 * 1000 - System.currentTimeMillis();
		if (msec < 0)
			msec = 0;
		long sec = msec / 1000l;
		int min = (int) (sec / 60);
		sec = sec % 60;
		return String.format("%02d:", min) + String.format("%02d", sec);
	}

	/**
	 * Whole minutes since done_time.
	 */
	public int getDurationDone()
	{
		return (int) ((System.currentTimeMillis() - done_time) / 1000l / 60l);
	}

	/**
	 * Whole minutes from time_start to done_time.
	 */
	public int getDoneDuration()
	{
		return (int) ((done_time - time_start) / 1000l / 60l);
	}

	public int getSecond()
	{
		return (int) ((System.currentTimeMillis() - time_start) / 1000l);
	}

	public int getUnionItemSize()
	{
		return unionItems.size();
	}

	/**
	 * Sums the stored quantities by member desk, in first-seen order, one line per desk. Example:
	 * members at desk "A5" with 1 and 2 give "A5 x3\n". The "##.##" pattern drops trailing zeros,
	 * so 2.0 prints as "2" and 1.5 as "1.5".
	 */
	public String getUnionItemStr()
	{
		String strTmp = "";
		Format f = new DecimalFormat("##.##");
		HashMap<String, Float> union_desk = new LinkedHashMap<String, Float>();
		for (Map.Entry<Dish, Float> e : unionItems.entrySet())
		{
			Dish dish = e.getKey();
			Float qty = e.getValue();
			String desk = dish.getDesk();
			if (union_desk.containsKey(desk))
			{
				Float q = union_desk.get(desk);
				qty = (q == null ? 0 : q) + qty;
			}
			union_desk.put(desk, qty);
		}
		for (Map.Entry<String, Float> e : union_desk.entrySet())
		{
			String qty = f.format(e.getValue());
			strTmp += e.getKey() + " x" + qty + "\n";
		}
		return strTmp;
	}

	/**
	 * One "key xQty" entry per kw tally, in TreeMap key order.
	 */
	public List<String> getKouws()
	{
		List<String> list = new ArrayList<String>();
		Format f = new DecimalFormat("##.##");
		for (Map.Entry<String, Float> e : kouwItems.entrySet())
		{
			String qty = f.format(e.getValue());
			list.add(e.getKey() + " x" + qty);
		}
		return list;
	}

	/**
	 * Sums the quantities stored in unionItems, not the members' own qty values. Returns 0 with no
	 * members.
	 */
	public float getUnionItemQty()
	{
		Float qty = 0.0F;
		for (Map.Entry<Dish, Float> e : unionItems.entrySet())
		{
			qty += e.getValue();
		}
		return qty;
	}

	public String getUnionItemQtyUnitStr()
	{
		Format f = new DecimalFormat("##.##");
		return f.format(getUnionItemQty()) + unit;
	}

	/**
	 * Returns true when there are no members.
	 */
	public boolean isAllDone()
	{
		for (Map.Entry<Dish, Float> e : unionItems.entrySet())
		{
			if (e.getKey().getState() != Status.DONE) return false;
		}
		return true;
	}

	/**
	 * Returns true when there are no members.
	 */
	public boolean isAllRight()
	{
		for (Map.Entry<Dish, Float> e : unionItems.entrySet())
		{
			if (e.getKey().getState() != Status.RIGHT) return false;
		}
		return true;
	}

	public boolean isDoneOrInvalid()
	{
		return state == Status.DONE || state == Status.INVALID;
	}

	/**
	 * Example: desk "A5", name "N", qty 2 and unit "kg" give "A5|N x2kg".
	 */
	public String getDishString()
	{
		return desk + "|" + name + " x" + getQtyUnit();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getBillid() {
		return billid;
	}

	public void setBillid(String billid) {
		this.billid = billid;
	}

	public String getDeskid() {
		return deskid;
	}

	public void setDeskid(String deskid) {
		this.deskid = deskid;
	}

	public String getDesk() {
		return desk;
	}

	public void setDesk(String desk) {
		this.desk = desk;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Minutes since the parsed time string, with the parser using the default time zone. Past 1000
	 * minutes it gives "999", and a time in the future gives a negative number. An empty or
	 * malformed time fails to parse and is logged through the Sentry logcat adapter, returning "".
	 */
	@SuppressLint("DefaultLocale")
	public String getOrderDuration2()
	{
		try
		{
			SimpleDateFormat frm;
			frm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = frm.parse(time);
			long msec = System.currentTimeMillis() - date.getTime();
			int min = (int) (msec / 1000l / 60l);
			if (min > 1000)
			{
				return "999";
			} else if (min >= 10)
			{
				return String.format("%02d", min);
			} else
				return String.format("%d", min);
		} catch (ParseException e)
		{

			SentryLogcatAdapter.e("DISH", name + " getOrderDuration2 err : " + time + ";");
			return "";
		}
	}

	/**
	 * Same measure as getOrderDuration2, capped at 99 minutes. A parse failure returns 0.
	 */
	public int getOrderDuration() {
		try
		{
			SimpleDateFormat frm;
			frm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = frm.parse(time);
			long msec = System.currentTimeMillis() - date.getTime();
			int min = (int) (msec / 1000l / 60l);
			return min > 99 ? 99 : min;
		} catch (ParseException e)
		{
			return 0;
		}
	}

	public String getGds() {
		return gds;
	}

	public void setGds(String gds) {
		this.gds = gds;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getCate() {
		return cate;
	}

	public void setCate(String cate) {
		this.cate = cate;
	}

	public Float getQty()
	{
		return qty;
	}

	/**
	 * Also stamps modify, which getDurationNew measures from.
	 */
	public void setQty(Float qty)
	{
		this.qty = qty;
		this.modify = System.currentTimeMillis();
	}

	public String getQtyStr()
	{
		Format f = new DecimalFormat("##.##");
		return f.format(qty);
	}

	/**
	 * A unit starting with a digit gets a "*" separator: qty 2 with "500g" gives "2*500g", while
	 * "kg" gives "2kg".
	 */
	public String getQtyUnit()
	{
		if (unit.length() > 0 && Character.isDigit(unit.charAt(0)))
		{
			return getQtyStr() + "*" + unit;
		} else
			return getQtyStr() + unit;
	}

	/**
	 * Example: org_qty 5, doing_qty 1 and qty 2 leave 2, shown with its label and unit. A negative
	 * remainder is shown as well. Exactly zero returns "".
	 */
	public String getRemainQtyUnit()
	{
		Format f = new DecimalFormat("##.##");
		if ((org_qty - doing_qty - qty) != 0)
		{
			return "剩余:" + f.format((org_qty - doing_qty - qty)) + unit;
		} else
			return "";
	}

	public String getPrc() {
		return prc;
	}

	public void setPrc(String prc) {
		this.prc = prc;
	}

	public String getAmt() {
		return amt;
	}

	public void setAmt(String amt) {
		this.amt = amt;
	}

	public Status getState() {
		return state;
	}

	public void setState(Status state) {
		this.state = state;
	}

	public String getKw() {
		return kw;
	}

	public void setKw(String kw) {
		this.kw = kw;
	}

	public int getFs() {
		return fs;
	}

	public void setFs(int fs) {
		this.fs = fs;
	}

	/**
	 * Codes 9 and 59 share a label, as do 51 and 61. Unknown codes return "". setFsStr maps back
	 * only the single-character labels.
	 */
	public String getFsStr()
	{
		switch (fs)
		{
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
		case 61:
			return "等叫";
		case 64:
			return "整桌催菜";
		case 67:
			return "整桌起菜";
		case 71:
			return "换台";
		}
		return "";
	}

	public int getSn() {
		return sn;
	}

	public void setSn(int sn) {
		this.sn = sn;
	}

	public String getFinish() {
		return finish;
	}

	public void setFinish(String finish) {
		this.finish = finish;
	}

	public String getDst() {
		return dst;
	}

	public void setDst(String dst) {
		this.dst = dst;
	}

	public String getSrcIP() {
		return srcIP;
	}

	public void setSrcIP(String srcIP) {
		this.srcIP = srcIP;
	}

	public String getQty2() {
		return qty2;
	}

	public void setQty2(String qty2) {
		this.qty2 = qty2;
	}

	public String getWaiter() {
		return waiter;
	}

	public void setWaiter(String waiter) {
		this.waiter = waiter;
	}

	public String getTd() {
		return td;
	}

	public void setTd(String td) {
		this.td = td;
	}

	public long getModify()
	{
		return modify;
	}

	/**
	 * Milliseconds since modify, cast to int.
	 */
	public int getDurationNew()
	{
		return (int) (System.currentTimeMillis() - modify);
	}

	public void setModify(long modify)
	{
		this.modify = modify;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getNotify_t()
	{
		return notify_t;
	}

	public void setNotify_t(int notify_t)
	{
		this.notify_t = notify_t;
	}

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public String getBz() {
		return bz;
	}

	public void setBz(String bz) {
		this.bz = bz;
	}

	public int getIsPost()
	{
		return isPost;
	}

	public Float getStock()
	{
		return stock;
	}

	/**
	 * Zero stock shows as "" rather than "0".
	 */
	public String getStockStr()
	{
		Format f = new DecimalFormat("##.##");
		if (stock != 0)
		{
			return f.format(stock);
		}
		return "";
	}

	public void setIsPost(int isPost)
	{
		this.isPost = isPost;
	}

	public void setIsprint(int isprint) {
		this.isprint = isprint;
	}

	public int getIsprint() {
		return isprint;
	}

	public void setPrint(int print) {
		this.print = print;
	}

	public int getPrint() {
		return print;
	}

	public void setStock(Float stock)
	{
		this.stock = stock;
	}

	public String getChef() {
		return chef;
	}

	/**
	 * Pushes the chef to every member, and each member passes it on to its own members.
	 */
	public void setChef(String chef_) {
		this.chef = chef_;
		if (unionItems.size() > 0)
		{
			for (Map.Entry<Dish, Float> e : unionItems.entrySet())
			{
				e.getKey().setChef(chef_);
			}
		}
	}

	public String getDelivery() {
		return delivery;
	}

	/**
	 * Propagates to members the same way setChef does.
	 */
	public void setDelivery(String delivery) {
		this.delivery = delivery;
		if (unionItems.size() > 0)
		{
			for (Map.Entry<Dish, Float> e : unionItems.entrySet())
			{
				e.getKey().setDelivery(delivery);
			}
		}
	}

	public long getReceive_time()
	{
		return receive_time;
	}

	public void setReceive_time(long receive_time)
	{
		this.receive_time = receive_time;
	}

	/**
	 * Hour without padding in the default time zone, e.g. "9:05".
	 */
	public String getReceiveTime()
	{
		SimpleDateFormat frm = new SimpleDateFormat("H:mm");
		return frm.format(receive_time);
	}

	public int getIsTakout()
	{
		return isTakout;
	}

	public void setIsTakout(int isTakout)
	{
		this.isTakout = isTakout;
	}

	@SuppressLint("SimpleDateFormat")
	public String getTextBillString(String strte)
	{
		// The provider upper-cases each placeholder name before matching. Unknown names, and the
		// REMAIN, AMOUNT and ORDER branches when their condition fails, reach the final return and
		// give "".
		ConfigTemplate tpl = new ConfigTemplate(strte);
		tpl.expandScan(0, new ConfigTemplate.ValueProvider()
		{
			@Override
			public String GetValue(String strName, String strValue, int usage)
			{
				strName = strName.toUpperCase();
				strValue.equals("");
				if (strName.equals("CHUCFS"))
				{
					return getFsStr();
				}
				else if (strName.equals("CANT"))
				{
					return getDeskid2(Dish.this);
				}
				else if (strName.equals("ZHUOH"))
				{
					return getDesk2(Dish.this);
				}
				else if (strName.equals("USERID"))
				{
					return getWaiter2(Dish.this);
				}
				else if (strName.equals("RENS"))
				{
					return getPerson2(Dish.this);
				}
				else if (strName.equals("CAIPM"))
				{
					return getName2(Dish.this);
				}
				else if (strName.equals("XIAOFSN"))
				{
					// Id zero-padded to four digits: 7 gives "0007". Longer ids are kept whole.
					return String.format(Locale.getDefault(), "%04d", getId2(Dish.this));
				}
				else if (strName.equals("CODE128"))
				{
					// Example: id 12 and qty 1.5 give "0012" plus "001.50" without the dot, so
					// "001200150". That string goes through ConfigTemplate.hexToBytes, gets a "{C"
					// prefix, and is wrapped after char 0x1d, "kI" and a char holding the prefixed
					// length.
					NumberFormat tmpf = new DecimalFormat("000.00");
					String strAll = String.format(Locale.getDefault(), "%04d", getId2(Dish.this)) + tmpf.format(getQty3(Dish.this)).replace(".", "");
					byte[] tmpbyte = ConfigTemplate.hexToBytes(strAll);
					String str128 = "{C" + new String(tmpbyte);
					return (char) 0x1d + "kI" + (char) str128.length() + str128;
				}
				else if (strName.equals("SHUL"))
				{
					return getQtyUnit();
				}
				else if (strName.equals("QTY"))
				{
					return getQtyStr();
				}
				else if (strName.equals("UNIT"))
				{
					return getUnit2(Dish.this);
				}
				else if (strName.equals("REMAIN"))
				{
					NumberFormat f = new DecimalFormat("##.##");
					// Shown only when nothing was returned, fs is not VOID and the remainder is
					// positive. Example: org_qty 5, doing_qty 1 and qty 2 give the label plus "2".
					if (getRtn_qty2(Dish.this)==0 && getFs2(Dish.this) != Dish.DISH_TYPE_VOID && (getOrg_qty2(Dish.this) - getDoing_qty2(Dish.this) - Dish.getQty3(Dish.this)) > 0)
					{
						return "还剩:" + f.format(getOrg_qty2(Dish.this)-getDoing_qty2(Dish.this)-getQty3(Dish.this));
					}
				}
				else if (strName.equals("GIAG"))
				{
					return getPrc2(Dish.this);
				}
				else if (strName.equals("PRICE"))
				{
					return getPrc2(Dish.this);
				}
				else if (strName.equals("AMOUNT"))
				{
					if (!getAmt2(Dish.this).equals("")) return "金额:" + getAmt2(Dish.this);
				}
				else if (strName.equals("KOUW"))
				{
					String strTmp = getKw2(Dish.this);
					// qty2 is appended in parentheses unless it is "" or "0".
					if (!getQty22(Dish.this).equals("") && !getQty22(Dish.this).equals("0"))
					{
						strTmp += " (" + getQty22(Dish.this) + " 条)";
					}
					return strTmp;
				}
				else if (strName.equals("ORDER"))
				{
					if (getSn2(Dish.this) > 0) return "序号：" + getSn2(Dish.this) + "\n";
				}
				else if (strName.equals("MEMO") || strName.equals("TUIDYY"))
				{
					String strTmp = getBz2(Dish.this);
					// take_time is appended with its label only when set.
					if (!getTake_time2(Dish.this).equals("")) strTmp += " 送餐时间：" + getTake_time2(Dish.this);
					return strTmp;
				}
				else if (strName.equals("SHIJ"))
				{
					return getTime2(Dish.this);
				}
				else if (strName.equals("ID"))
				{
					return getFinish2(Dish.this);
				}
				else if (strName.equals("BILLID"))
				{
					return getBillid2(Dish.this);
				}
				else if (strName.equals("UID"))
				{
					return "" + getId2(Dish.this);
				}
				else if (strName.equals("CHEF"))
				{
					return getChef2(Dish.this);
				}
				else if (strName.equals("DELIVERY"))
				{
					return getDelivery2(Dish.this);
				}
				else if (strName.equals("PRNTIME"))
				{
					// The time at expansion, not a stored field.
					SimpleDateFormat frm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					return frm.format(new Date());
				}
				return "";
			}
		});
		return tpl.getResult();
	}
	
	/**
	 * These static accessors read fields directly and are called from the template provider and
	 * the sort comparators.
	 */
	public static String getAmt2(Dish dish)
	{
		return dish.amt;
	}
	public static String getKw2(Dish dish)
	{
		return dish.kw;
	}

	public static String getTime2(Dish dish)
	{
		return dish.time;
	}

	public static String getFinish2(Dish dish)
	{
		return dish.finish;
	}

	public static String getBillid2(Dish dish)
	{
		return dish.billid;
	}

	public static long getId2(Dish dish)
	{
		return dish.id;
	}

	public static String getChef2(Dish dish)
	{
		return dish.chef;
	}

	public static String getDelivery2(Dish dish)
	{
		return dish.delivery;
	}

	public static int getSn2(Dish dish)
	{
		return dish.sn;
	}

	public static String getDeskid2(Dish dish)
	{
		return dish.deskid;
	}

	public static String getDesk2(Dish dish)
	{
		return dish.desk;
	}

	public static String getWaiter2(Dish dish)
	{
		return dish.waiter;
	}

	public static String getPerson2(Dish dish)
	{
		return dish.person;
	}

	public static String getName2(Dish dish)
	{
		return dish.name;
	}

	public static String getQty22(Dish dish)
	{
		return dish.qty2;
	}

	public static Float getQty3(Dish dish)
	{
		return dish.qty;
	}

	public static String getUnit2(Dish dish)
	{
		return dish.unit;
	}

	public static int getFs2(Dish dish)
	{
		return dish.fs;
	}

	public static Status getState2(Dish dish)
	{
		return dish.state;
	}

	public static String getBz2(Dish dish)
	{
		return dish.bz;
	}

	public static String getPrc2(Dish dish)
	{
		return dish.prc;
	}

	public static String getTake_time2(Dish dish) {
		return dish.take_time;
	}

	public Float getDoing_qty() {
		return doing_qty;
	}

	public void setDoing_qty(Float doing_qty) {
		this.doing_qty = doing_qty;
	}

	public static Float getDoing_qty2(Dish dish)
	{
		return dish.doing_qty;
	}

	public static Float getOrg_qty2(Dish dish)
	{
		return dish.org_qty;
	}

	public static Float getRtn_qty2(Dish dish)
	{
		return dish.rtn_qty;
	}

	public Float getOrg_qty() {
		return org_qty;
	}

	public void setOrg_qty(Float org_qty)
	{
		this.org_qty = org_qty;
	}

	public Float getRtn_qty() {
		return rtn_qty;
	}

	public void setRtn_qty(Float rtn_qty)
	{
		this.rtn_qty = rtn_qty;
	}

	public long getDoing_time() {
		return doing_time;
	}

	public void setDoing_time(long doing_time)
	{
		this.doing_time = doing_time;
	}

	public long getDone_time() {
		return done_time;
	}

	public void setDone_time(long done_time)
	{
		// A 0 is stored as 1, so done_time stays nonzero once set.
		this.done_time = done_time == 0 ? 1 : done_time;
	}

	public long getTime_start() {
		return time_start;
	}

	public void setTime_start(long time_start)
	{
		this.time_start = time_start;
	}

	public String getTake_time() {
		return take_time;
	}

	public void setTake_time(String take_time2)
	{
		this.take_time = take_time2;
	}

	public String getExpt() {
		return expt;
	}

	public void setExpt(String expt)
	{
		this.expt = expt;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page)
	{
		this.page = page;
	}

	public int getRoute()
	{
		return route;
	}

	public void setRoute(int route)
	{
		this.route = route;
	}

	public int getDura()
	{
		return dura;
	}

	/**
	 * Shifts time_start back dura minutes from now so the elapsed-time helpers report that much
	 * time. A dura of 0 is ignored once time_start is more than 100 ms after receive_time.
	 * Example: receive_time 1000 with time_start 1050 lets 0 reset time_start to now, while
	 * time_start 5000 returns early.
	 */
	public void setDuration(int dura)
	{
		if (dura == 0)
		{
			if (this.time_start - this.receive_time > 100) return;
		}
		this.dura = dura;
		this.setTime_start(System.currentTimeMillis() - dura * 60000L);
	}

	public int getbFwd()
	{
		return bFwd;
	}

	public void setbFwd(int bFwd)
	{
		this.bFwd = bFwd;
	}

	public int getbFlw()
	{
		return bFlw;
	}

	public void setbFlw(int bFlw)
	{
		this.bFlw = bFlw;
	}

	public int getOrd()
	{
		return ord;
	}

	public void setOrd(int ord)
	{
		this.ord = ord;
	}

	public int getDoneCount()
	{
		return doneCount;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public long getUuid()
	{
		return uuid;
	}

	public void setUuid(long uuid)
	{
		this.uuid = uuid;
	}

	/**
	 * Trims, then maps the single-character labels to their fs codes. Anything else is parsed as
	 * an integer, with 0 on failure: " 54 " gives 54, and "abc" or a multi-character label gives
	 * 0.
	 */
	public void setFsStr(String str) // 类型转换
	{
		str = str.trim();
		if (str.equals("即"))
		{
			this.fs = 0;
		} else if (str.equals("叫"))
		{
			this.fs = 1;
		} else if (str.equals("加"))
		{
			this.fs = 3;
		} else if (str.equals("急"))
		{
			this.fs = 4;
		} else if (str.equals("停"))
		{
			this.fs = 6;
		} else if (str.equals("起"))
		{
			this.fs = 7;
		} else if (str.equals("慢"))
		{
			this.fs = 8;
		} else if (str.equals("退"))
		{
			this.fs = 9;
		} else if (str.equals("预"))
		{
			this.fs = 11;
		} else if (str.equals("自"))
		{
			this.fs = 12;
		} else
			try
			{
				this.fs = Integer.parseInt(str);
			} catch (Exception e)
			{
				this.fs = 0;
			}
	}
}
