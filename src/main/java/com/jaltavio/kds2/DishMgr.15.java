package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the kitchen-display dish lists and queues, and turns printed ticket text (MT2) into dish
 * records.
 */
public class DishMgr {
	public static int dishSeq;
	public boolean applyAlias = false;
	public boolean useOldParser = false;
	public boolean autoFs = false;
	public String lastMessage = "";
	public String lastBillId = "";
	/**
	 * Copy-on-write lists, so the iteration in parseMt2 walks a snapshot while other threads may
	 * add or remove dishes.
	 */
	public final List<Dish> dishes = new CopyOnWriteArrayList<Dish>();
	public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<Dish>();
	/**
	 * Dishes whose fs is 51 or more are offered here after a successful parse. Refunds and reprint
	 * refunds are offered earlier, on their own paths.
	 */
	public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<Dish>();
	public final Queue<Dish> retryQueue = new ConcurrentLinkedQueue<Dish>();
	public final List<Dish> allDishes = new ArrayList<Dish>();
	public boolean changed = false;
	public StringBuffer errorLog = new StringBuffer();
	/**
	 * The last dish passed to addDish2 from parseMt2. A reprinted ticket that matches it is
	 * dropped as a duplicate.
	 */
	public Dish tempDish = new Dish();

	 /**
	  * Parses one ticket in two passes. The header pass reads desk, people, bill id, time, waiter
	  * and the ticket kind (sign). The body pass reads the dish lines and then dispatches on sign.
	  * Returns 0 for blank input, for an unknown or incomplete ticket, or on any exception.
	  * Exceptions include indexing past the last line, which several lookahead branches can do;
	  * the catch at the end logs these to errorLog. Otherwise it returns the handler's result, or
	  * 2 for a merge and 4 for a call-up or a dish move.
	  */
	 public int parseMt2(String mt2) {
	        mt2.trim();
	        if (mt2.trim().isEmpty())
	            return 0;
	        try {
	            final String[] lines = mt2.trim().split("\n");
	            Dish dish = new Dish();
	            List<Dish> addDishs = new ArrayList<Dish>();
	            for (int i = 0; i < lines.length; i++) {
	                if (lines[i] == null)
	                    break;
	                // After this every line is trimmed, with " : " collapsed to ":" and tabs
	                // turned into spaces. The startsWith and indexOf label checks below depend on
	                // that.
	                lines[i] = lines[i].replaceAll(" : ", ":").replaceAll("\t", "    ").trim();
	            }
	            String sign = "";
	            String fromDesk = "";
	            String toDesk = "";
	            // k is the single line cursor shared by both passes. The body pass continues from
	            // wherever the header pass leaves it.
	            int k = 0;
	            // linePos is the restart line for the body pass when the header pass ends without
	            // finding a title row.
	            int linePos = 0;
	            int diffPrice = 0;
	            int closeBill = 0;
	            boolean mulDish = false;
	            boolean bp = false;
	            // startDish is 1 only when the header pass stopped on a "name + quantity" title
	            // row. The 换桌单 pass below uses it to choose between 转菜单 and 换台单.
	            int startDish;
	            int c1, c2, c3;
	            // 解析单头，直到品项标题行或单头结束
	            while (true) {
	                // No title row was found, so rewind to linePos and let the body pass rescan
	                // from the last known header field.
	                if (k >= lines.length || lines[k] == null) {
	                    k = linePos;
	                    startDish = 0;
	                    break;
	                }
	                // Desk sits between the two labels, and +3 skips the label and its colon. For
	                // "台号:A12 人数:4", c1=0 and c2=7, so desk is "A12" and person is "4".
	                if ((c1 = lines[k].indexOf("台号")) >= 0 && (c2 = lines[k].indexOf("人数")) > 0) {
	                    dish.setDesk(lines[k].substring(c1 + 3, c2).trim());
	                    dish.setPerson(lines[k].substring(c2 + 3).trim());
	                } else {
	                    if (lines[k].indexOf("补打") >= 0) {
	                        bp = true;
	                    }
	                    if ((c2 = lines[k].indexOf("人数:")) >= 0) {
	                        dish.setPerson(extractNumber(lines[k].substring(c2 + 3).trim()));
	                    } else if (lines[k].startsWith("转桌至新桌号")) {
	                        toDesk = lines[k].substring(7).trim();
	                        if (lines.length > k + 1 && !lines[k + 1].isEmpty()
	                                && !lines[k + 1].startsWith("--------")) {
	                            toDesk = toDesk + lines[k + 1].trim();
	                        }
	                    } else if (lines[k].startsWith("原桌位:") || lines[k].startsWith("原桌台:")) {
	                        // 下一行不是新字段时，桌号被折行
	                        String text;
	                        // A next line with no "桌" and no ":" is treated as the wrapped tail of
	                        // the desk. This reads lines[k + 1] unchecked.
	                        if (!lines[k + 1].contains("桌") && !lines[k + 1].contains(":")) {
	                            text = lines[k] + lines[k + 1];
	                        } else {
	                            text = lines[k];
	                        }
	                        // The desk is the text after the last '-' ("原桌位:大厅-A05" gives "A05").
	                        // With no dash, +4 skips the four-character label.
	                        int c5 = text.lastIndexOf('-');
	                        if (c5 > 0) {
	                            fromDesk = text.substring(c5 + 1).trim();
	                        } else {
	                            fromDesk = text.substring(4).trim();
	                        }
	                    } else if (lines[k].startsWith("转桌位:") || lines[k].startsWith("转桌台:")) {
	                        int c5 = lines[k].lastIndexOf('-');
	                        if (c5 > 0) {
	                            toDesk = lines[k].substring(c5 + 1).trim();
	                        } else {
	                            toDesk = lines[k].substring(4).trim();
	                        }
	                    } else if (lines[k].startsWith("原桌牌号:")) {
	                        fromDesk = lines[k].substring(5).trim();
	                    } else if (lines[k].startsWith("原台:")) {
	                        fromDesk = lines[k].substring(3).trim();
	                    } else if (lines[k].startsWith("换桌牌号:")) {
	                        toDesk = lines[k].substring(5).trim();
	                    } else if (lines[k].contains("原桌号:") || lines[k].contains("原桌号：")) {
	                        fromDesk = lines[k].substring(4).trim();
	                    } else if (lines[k].startsWith("新桌号:") || lines[k].startsWith("目标台:") || lines[k].startsWith("新桌号：")) {
	                        toDesk = lines[k].substring(4).trim();
	                    } else if (lines[k].startsWith("新桌台")) {
	                        // c2 is -1 here, because the "人数:" test above failed. This is
	                        // substring(3), just past the three-character label.
	                        toDesk = lines[k].substring(c2 + 4).trim();
	                    } else if (lines[k].startsWith("原桌台")) {
	                        fromDesk = lines[k].substring(3).trim();
	                    } else if (lines[k].startsWith("转到:")) {
	                        toDesk = lines[k].substring(3).trim();
	                    } else if (lines[k].startsWith("转到：")) {
	                        toDesk = lines[k].substring(3).trim();
	                    } else if (lines[k].startsWith("转到")) {
	                        toDesk = lines[k].substring(2).trim();
	                    } else if (lines[k].startsWith("单号：") || lines[k].startsWith("单号:")) {
	                        dish.setBillid(lines[k].substring(3).trim());
	                    } else if (lines[k].startsWith("时间：")) {
	                        dish.setTime(lines[k].substring(3).trim());
	                    } else {
	                        if (lines[k].contains("数量") && lines[k].contains("价格")) {
	                            diffPrice = 1;
	                        }
	                        // The first matching label wins through the chained assignments. A
	                        // ticket or sequence number is used as the desk only when no desk is
	                        // set yet.
	                        if (((c1 = lines[k].indexOf("牌号:")) >= 0 ||
	                                (c1 = lines[k].indexOf("餐牌：")) >= 0 ||
	                                (c1 = lines[k].indexOf("序号：")) >= 0 ||
	                                (c1 = lines[k].indexOf("序号:")) >= 0) && dish.getDesk().isEmpty()) {
	                            dish.setDesk(lines[k].substring(c1 + 3).trim());
	                        } else if ((c1 = lines[k].indexOf("桌号:")) >= 0 || (c1 = lines[k].indexOf("桌台:")) >= 0 || (c1 = lines[k].indexOf("桌台：")) >= 0) {
	                            if ((c2 = lines[k].lastIndexOf('-')) > 0) {
	                                dish.setDesk(lines[k].substring(c2 + 1).trim());
	                            } else
	                                dish.setDesk(lines[k].substring(c1 + 3).trim());
	                        } else if ((c1 = lines[k].indexOf("桌台号:")) >= 0 || (c1 = lines[k].indexOf("桌台号：")) >= 0) {
	                            // "桌台号:" lines keep only the last space-separated token when there
	                            // is one.
	                            if ((c2 = lines[k].lastIndexOf(' ')) > 0) {
	                                dish.setDesk(lines[k].substring(c2 + 1).trim());
	                            } else
	                                dish.setDesk(lines[k].substring(c1 + 4).trim());
	                        } else if (((c1 = lines[k].indexOf("桌 名：")) >= 0 || (c1 = lines[k].indexOf("取餐号")) >= 0
	                                || (c1 = lines[k].indexOf("流水号")) >= 0) && dish.getDesk().isEmpty()) {
	                            dish.setDesk(lines[k].substring(c1 + 4).trim());
	                        } else {
	                            if ((c1 = lines[k].indexOf("账单号")) >= 0) {
	                                dish.setBillid(lines[k].substring(c1 + 4).trim());
	                                // The body pass restarts after the bill-number line.
	                                linePos = k + 1;
	                            }
	                            if ((c1 = lines[k].indexOf("下单时间")) >= 0) {
	                                String temp = lines[k].substring(c1 + 5).trim();
	                                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	                                // now is always 19 characters. An 11-character "MM-dd HH:mm"
	                                // gets the current "yyyy-" in front and ":ss" behind, giving
	                                // 5+11+3 = 19 characters. Any other length except 19 falls
	                                // back to the current time.
	                                if (temp.length() == 11)
	                                    dish.setTime(now.substring(0, 5) + temp + now.substring(16));
	                                else if (temp.length() == 19)
	                                    dish.setTime(temp);
	                                else
	                                    dish.setTime(now);
	                                // The time line becomes the restart point only while linePos
	                                // is still near the top.
	                                if (linePos < 3)
	                                    linePos = k;
	                            }
	                            if ((c1 = lines[k].indexOf("消费人数")) >= 0) {
	                                // The person count runs from after "消费人数" and its separator to
	                                // the next space, or to the end of the line.
	                                if ((c2 = lines[k].indexOf(' ', c1 + 5)) > c1)
	                                    dish.setPerson(extractNumber(lines[k].substring(c1 + 5, c2).trim()));
	                                else
	                                    dish.setPerson(extractNumber(lines[k].substring(c1 + 5).trim()));
	                                linePos = k;
	                            }
	                            if ((c1 = lines[k].indexOf("服务员")) >= 0) {
	                                if ((c2 = lines[k].indexOf(' ', c1 + 4)) > c1)
	                                    dish.setWaiter(lines[k].substring(c1 + 4, c2).trim());
	                                else
	                                    dish.setWaiter(lines[k].substring(c1 + 4).trim());
	                                linePos = k;
	                            }
	                            if ((c1 = lines[k].indexOf("原 台：")) >= 0) {
	                                fromDesk = lines[k].substring(c1 + 4).trim();
	                            }
	                            if ((c1 = lines[k].indexOf("目标台：")) >= 0) {
	                                toDesk = lines[k].substring(c1 + 4).trim();
	                            }
	                            // Lines containing "流水号：" take no further header processing.
	                            if (lines[k].indexOf("流水号：") < 0) {
	                                // A single-line title row ends the header with k on it. The
	                                // body pass then sees the same row and sets yk.
	                                if ((lines[k].contains("品") && lines[k].contains("数量")) || (lines[k].contains("名称") && lines[k].contains("数量"))) {
	                                    startDish = 1;
	                                    break;
	                                }
	                                // A title split over two lines ("品项" then "数量"). The quantity
	                                // line is overwritten with dashes so the body pass reads it as
	                                // a separator and not as a dish.
	                                if (k > 1 && lines[k - 1].contains("品项") && lines[k].contains("数量")) {
	                                    // 去除品名 数量标题
	                                    lines[k] = "--------------";
	                                    startDish = 1;
	                                    break;
	                                }
	                                if ((c1 = lines[k].indexOf("来客:")) >= 0) {
	                                    dish.setPerson(extractNumber(lines[k].substring(c1 + 3).trim()));
	                                    linePos = k + 1;
	                                } else if (lines[k].startsWith("时间:")) {
	                                    String v = lines[k].substring(3).trim();
	                                    String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	                                    // A 5-character "HH:mm" gets the current "yyyy-MM-dd " and
	                                    // ":ss", giving 11+5+3 = 19 characters.
	                                    if (v.length() == 5)
	                                        dish.setTime(now.substring(0, 11) + v + now.substring(16));
	                                    else if (v.length() == 19)
	                                        dish.setTime(v);
	                                    else
	                                        dish.setTime(now);
	                                    if (linePos < 3)
	                                        linePos = k;
	                                } else if (lines[k].startsWith("送达:")) {
	                                    dish.addBz(lines[k].substring(3).trim());
	                                } else if (lines[k].startsWith("订单编号：")) {
	                                    dish.setBillid(lines[k].substring(5).trim());
	                                    // closeBill lets a later 备注： span the following lines. The
	                                    // 总单 check only works if the sign line came before this
	                                    // one.
	                                    closeBill = 1;
	                                    if (sign.startsWith("(总单)制作单"))
	                                        mulDish = true;
	                                } else if ((c2 = lines[k].indexOf("桌号：")) >= 0) {
	                                    dish.setDesk(lines[k].substring(c2 + 3).trim());
	                                } else if ((c2 = lines[k].indexOf("人数：")) >= 0) {
	                                    dish.setPerson(extractNumber(lines[k].substring(c2 + 3).trim()));
	                                } else if ((c2 = lines[k].indexOf("取单号：")) >= 0 && dish.getDesk().isEmpty()) {
	                                    dish.setDesk(lines[k].substring(c2 + 4).trim());
	                                } else if ((c2 = lines[k].indexOf("备注：")) >= 0) {
	                                    dish.addBz(lines[k].substring(c2 + 3).trim());
	                                    // The remark continues onto the next line unless that line
	                                    // is a dashed separator.
	                                    if (lines.length > k + 1 && !lines[k + 1].contains("-------"))
	                                        dish.addBz(lines[k + 1].trim());
	                                } else {
	                                    // A bare "数量" line ends the header with startDish 0. It is
	                                    // blanked to dashes so the body pass does not read it as a
	                                    // dish name.
	                                    if (lines[k].equals("数量")) {
	                                        lines[k] = "--------------";
	                                        startDish = 0;
	                                        break;
	                                    }
	                                    // "[A01]" / "换入" / "[B02]" on three lines gives fromDesk
	                                    // A01 and toDesk B02. The k bounds keep both neighbour
	                                    // reads in range.
	                                    if (lines[k].equals("换入") && k > 2 && k < lines.length - 1) {
	                                        if (lines[k - 1].trim().startsWith("[") && lines[k + 1].trim().startsWith("[")) {
	                                            fromDesk = lines[k - 1].trim().substring(1, lines[k - 1].trim().length() - 1).trim();
	                                            toDesk = lines[k + 1].trim().substring(1, lines[k + 1].trim().length() - 1).trim();
	                                        }
	                                        sign = "换台单";
	                                        // Rewind so the body pass rescans from the last header
	                                        // field.
	                                        k = linePos;
	                                        startDish = 0;
	                                        break;
	                                    }
	                                    // For "[A01 (1)]移入[B02 (2)]": c1=5 and substring(1, 4) is
	                                    // "A01". c2=8, so c2+4=12 and the target runs to c3-1=15,
	                                    // giving "B02". The character just before each '(' is
	                                    // dropped.
	                                    if ((c2 = lines[k].indexOf("]移入[")) > 0 && lines[k].startsWith("[")) {
	                                        c1 = lines[k].indexOf("(");
	                                        c3 = lines[k].lastIndexOf("(");
	                                        if (c1 > 1 && c3 > c2 + 4) {
	                                            fromDesk = lines[k].substring(1, c1 - 1).trim();
	                                            toDesk = lines[k].substring(c2 + 4, c3 - 1).trim();
	                                        }
	                                        sign = "转菜单";
	                                        k = linePos;
	                                        startDish = 0;
	                                        break;
	                                    }
	                                    if ((c1 = lines[k].indexOf("牌号：")) >= 0) {
	                                        String v = lines[k].substring(c1 + 3).trim();
	                                        if ((c2 = v.lastIndexOf(' ')) > 0) {
	                                            dish.setDesk(v.substring(c2 + 1).trim());
	                                        } else
	                                            dish.setDesk(v);
	                                    } else if ((c1 = lines[k].indexOf("人员姓名：")) >= 0) {
	                                        dish.setWaiter(lines[k].substring(c1 + 5).trim());
	                                    } else {
	                                        // Marker lines give the 追加单 kind only when no kind is
	                                        // known yet.
	                                        if (sign.isEmpty() && lines[k].equals("kds")) {
	                                            sign = "【追加单】";
	                                        }
	                                        if (sign.isEmpty() && lines[k].equals("厨打小票")) {
	                                            sign = "【追加单】";
	                                        }
	                                        if (sign.isEmpty()) {
	                                            if (lines[k].contains("【退单】") || lines[k].contains("【退】")) {
	                                                sign = "退菜单";
	                                            }
	                                        }
	                                        // 换桌标记
	                                        c1 = lines[k].indexOf("注：");
	                                        c2 = lines[k].indexOf(" ");
	                                        c3 = lines[k].indexOf("换到");
	                                        if (c1 >= 0 && c2 > 0 && c3 > c2) {
	                                            fromDesk = lines[k].substring(c2, c3).trim();
	                                            String tempDesk = lines[k].substring(c3 + 2).trim();
	                                            c2 = tempDesk.indexOf(" ");
	                                            if (c2 > 0) {
	                                                // 长行的目标桌号可能折行到下一行
	                                                if (lines[k].length() >= 16) {
	                                                    toDesk = tempDesk.substring(c2).trim() + lines[k + 1].trim();
	                                                } else
	                                                    toDesk = tempDesk.substring(c2).trim();
	                                            } else {
	                                                // 目标桌号在后面的行
	                                                if (!lines[k + 1].trim().isEmpty())
	                                                    toDesk = lines[k + 1].trim();
	                                                else if (lines.length > k + 2 && !lines[k + 2].trim().isEmpty())
	                                                    toDesk = lines[k + 2].trim();
	                                            }
	                                            sign = "换台单";
	                                        }
	                                        // c2 is the first space of the line, unless the
	                                        // 注：block above matched. In that case it has been
	                                        // reused as a space index inside tempDesk. "换桌到 " is
	                                        // four characters, but +3 keeps the space, which trim
	                                        // then removes.
	                                        if ((c2 > 0) && (c3 = lines[k].indexOf("换桌到 ")) > c2) {
	                                            String temp = lines[k];
	                                            if (lines.length > k + 1 && !lines[k + 1].isEmpty())
	                                                temp += lines[k + 1];
	                                            // 去除-号
	                                            fromDesk = temp.substring(0, c3).replaceAll("-", "").trim();
	                                            toDesk = temp.substring(c3 + 3).replaceAll("-", "").trim();
	                                            sign = "换台单";
	                                        }

	                                        // 退项单 overrides any kind set before. 厨打分单 takes its
	                                        // kind from the first line of the ticket.
	                                        if (lines[k].contains("退项单")) {
	                                            sign = "退菜单";
	                                        } else if (lines[k].contains("厨打分单")) {
	                                            if (lines[0].contains("退菜")) {
	                                                sign = "退菜单";
	                                            } else if (lines[0].contains("换台")) {
	                                                sign = "换台单";
	                                            } else if (lines[0].contains("催菜")) {
	                                                sign = "催菜单";
	                                            } else {
	                                                sign = "制作单";
	                                            }
	                                        } else if (sign.isEmpty() && (lines[k].contains("催菜单") || lines[k].contains("换台单") || lines[k].contains("并台单")
	                                                || lines[k].contains("转菜单") || lines[k].contains("叫起整单") || lines[k].contains("叫起分单")
	                                                || lines[k].contains("厨打单") || lines[k].contains("转桌单") || lines[k].contains("追加单")
	                                                || lines[k].contains("换桌") || lines[k].contains("点菜单") || lines[k].contains("加菜单")
	                                                || lines[k].contains("桌台更换单") || lines[k].contains("转台单") || lines[k].contains("换桌单")
	                                                || lines[k].contains("点菜分单") || lines[k].contains("加菜分单") || lines[k].contains("制作分单")
	                                                || lines[k].contains("制作单") || lines[k].contains("退菜单") || lines[k].contains("起菜单")
	                                                || lines[k].contains("后厨联") || lines[k].contains("后厨单") || lines[k].contains("退菜联"))) {
	                                            sign = lines[k];
	                                        } else if ((c1 = lines[k].indexOf("【")) >= 0) {
	                                            // setBz replaces any earlier remark, and the
	                                            // delivery-time words are stripped out.
	                                            dish.setBz(lines[k].substring(c1).trim().replaceAll("立即送达/", "").replaceAll("送达", ""));
	                                        } else if ((c1 = lines[k].indexOf("饿了么外卖")) >= 0) {
	                                            dish.setDesk("饿了么" + lines[k].substring(c1 + 5).trim());
	                                            dish.setIsTakout(1);
	                                        } else if ((c1 = lines[k].indexOf("美团外卖")) >= 0) {
	                                            if (lines[k].substring(c1 + 4).trim().isEmpty()) {
	                                                dish.setDesk("美团" + lines[k].substring(0, c1).trim());
	                                            } else
	                                                dish.setDesk("美团" + lines[k].substring(c1 + 4).trim());
	                                            dish.setIsTakout(1);
	                                        } else if ((c1 = lines[k].indexOf("[美团]")) >= 0 && dish.getDesk().isEmpty()) {
	                                            dish.setDesk("美团" + lines[k].substring(c1 + 4).trim());
	                                            dish.setIsTakout(1);
	                                        } else if ((c1 = lines[k].indexOf("[饿了么]")) >= 0 && dish.getDesk().isEmpty()) {
	                                            dish.setDesk("饿了么" + lines[k].substring(c1 + 5).trim());
	                                            dish.setIsTakout(1);
	                                        } else if ((c1 = lines[k].indexOf("[自营外卖]")) >= 0 && dish.getDesk().isEmpty()) {
	                                            dish.setDesk("外卖" + lines[k].substring(c1 + 6).trim());
	                                            dish.setIsTakout(1);
	                                            // When nothing follows the marker, the untrimmed
	                                            // text before it is appended. "12号自营外卖" gives
	                                            // "外卖12号".
	                                            if (c1 > 0 && dish.getDesk().equals("外卖")) {
	                                                dish.setDesk(dish.getDesk() + lines[k].substring(0, c1));
	                                            }
	                                        } else if ((c1 = lines[k].indexOf("自营外卖")) >= 0 && dish.getDesk().isEmpty()) {
	                                            dish.setDesk("外卖" + lines[k].substring(c1 + 4).trim());
	                                            dish.setIsTakout(1);
	                                            if (c1 > 0 && dish.getDesk().equals("外卖")) {
	                                                dish.setDesk(dish.getDesk() + lines[k].substring(0, c1));
	                                            }
	                                        } else if ((c1 = lines[k].indexOf("[淘宝闪购]")) >= 0 && dish.getDesk().isEmpty()) {
	                                            dish.setDesk("淘宝" + lines[k].substring(c1 + 6).trim());
	                                            dish.setIsTakout(1);
	                                        } else if ((c1 = lines[k].indexOf("淘宝闪购")) >= 0 && dish.getDesk().isEmpty()) {
	                                            dish.setDesk("淘宝" + lines[k].substring(c1 + 4).trim());
	                                            dish.setIsTakout(1);
	                                            if (c1 > 0 && dish.getDesk().equals("淘宝")) {
	                                                dish.setDesk(dish.getDesk() + lines[k].substring(0, c1));
	                                            }
	                                        } else if ((c1 = lines[k].indexOf("[京东外卖]")) >= 0 && dish.getDesk().isEmpty()) {
	                                            dish.setDesk("京东" + lines[k].substring(c1 + 6).trim());
	                                            dish.setIsTakout(1);
	                                        } else if ((c1 = lines[k].indexOf("京东外卖")) >= 0 && dish.getDesk().isEmpty()) {
	                                            dish.setDesk("京东" + lines[k].substring(c1 + 4).trim());
	                                            dish.setIsTakout(1);
	                                            if (c1 > 0 && dish.getDesk().equals("京东")) {
	                                                dish.setDesk(dish.getDesk() + lines[k].substring(0, c1));
	                                            }
	                                        } else if (dish.getIsTakout() == 1 && lines[k].contains("------------") && linePos < 3) {
	                                            startDish = 0;
	                                            break;
	                                        }
	                                    }
	                                }
	                            } else {
	                                // 流水号：行不处理
	                            }
	                        }
	                    }
	                }
	                k++;
	            }
	            dish.getDesk();
	            // Lines after dishEnd are footer lines. It drops to a separator's index once a
	            // dish with a quantity is closed by that separator.
	            int dishEnd = lines.length;
	            // Second attempt for 换桌单 over the remaining lines. The last matching line wins,
	            // and a ticket with a dish title row becomes a dish move (转菜单) rather than a desk
	            // change.
	            if (sign.contains("换桌单") && (fromDesk.isEmpty() || toDesk.isEmpty())) {
	                // 桌号未取全时重新提取一次
	                for (int i = k; i < lines.length; i++) {
	                    c2 = lines[i].indexOf(" ");
	                    c3 = lines[i].indexOf("换桌到 ");
	                    if (c2 > 0 && c3 > c2) {
	                        String text = lines[i];
	                        if (lines.length > i + 1 && !lines[i + 1].isEmpty())
	                            text += lines[i + 1];
	                        fromDesk = text.substring(0, c3).replaceAll("-", "").trim();
	                        toDesk = text.substring(c3 + 3).replaceAll("-", "").trim();
	                        if (startDish != 0)
	                            sign = "转菜单";
	                        else
	                            sign = "换台单";
	                    }
	                }
	            }
	            // The remaining lines are joined with no separator, so a "(A)的品项已换到(B)" split
	            // across lines is still found.
	            if (sign.contains("桌台更换单") && (fromDesk.isEmpty() || toDesk.isEmpty())) {
	                // 合并余下各行后提取原桌和新桌
	                StringBuilder builder = new StringBuilder();
	                for (int i = k; i < lines.length; i++) {
	                    builder.append(lines[i].trim());
	                }
	                String text = builder.toString();
	                c1 = text.indexOf("(");
	                c2 = text.indexOf(")的品项已换到(", c1);
	                // ")的品项已换到(" is 8 characters, so start is the first character of the new desk.
	                // c1 > 0 rejects a '(' at position 0.
	                int start = c2 + 8;
	                c3 = text.indexOf(")", start);
	                if (c1 > 0 && c2 > c1 && c3 > c2) {
	                    fromDesk = text.substring(c1 + 1, c2);
	                    toDesk = text.substring(start, c3).trim();
	                } else {
	                    c1 = text.indexOf("桌台(");
	                    c2 = text.indexOf(")的品项已换到桌台(", c1);
	                    // ")的品项已换到桌台(" is 10 characters. +3 at c1 skips "桌台(".
	                    start = c2 + 10;
	                    c3 = text.indexOf(")", start);
	                    if (c1 > 0 && c2 > c1 && c3 > c2) {
	                        fromDesk = text.substring(c1 + 3, c2);
	                        toDesk = text.substring(start, c3).trim();
	                    }
	                }
	            }
	            int res;
	            if (sign.contains("换台单") || sign.contains("桌台更换单") || sign.contains("转台单") || sign.contains("换桌单")
	                    || sign.contains("转桌单")) {
	                // Both desks are required, otherwise the ticket fails with 0. Only the last
	                // space-separated token of each is kept. Desk carries the new desk and deskid
	                // the old one.
	                if (!fromDesk.isEmpty() && !toDesk.isEmpty()) {
	                    c1 = toDesk.lastIndexOf(' ');
	                    if (c1 > 0) {
	                        toDesk = toDesk.substring(c1 + 1).trim();
	                    }
	                    c2 = fromDesk.lastIndexOf(' ');
	                    if (c2 > 0) {
	                        fromDesk = fromDesk.substring(c2 + 1).trim();
	                    }
	                    dish.setDesk(toDesk);
	                    dish.setDeskid(fromDesk);
	                    res = changeDesk(dish);
	                } else {
	                    res = 0;
	                }
	            } else if (sign.contains("并台单")) {
	                // Returns 2 whether or not mergeDesk reports a change. The view is rebuilt
	                // only on a change.
	                if (!fromDesk.equals("") && !toDesk.equals("")) {
	                    if (mergeDesk(fromDesk, toDesk)) {
	                        rebuildDoneView();
	                    }
	                    dish.setDesk(toDesk);
	                    dish.setDeskid(fromDesk);
	                    dish.setFs(72);
	                    res = 2;
	                } else {
	                    res = 0;
	                }
	            } else if (sign.contains("叫起整单")) {
	                if (!dish.getDesk().isEmpty()) {
	                    changeFsStr(dish.getDesk(), "叫", "起");
	                    rebuildDoneView();
	                    dish.setFs(67);
	                    res = 4;
	                } else {
	                    res = 0;
	                }
	            } else if (sign.contains("催菜单") || sign.contains("转菜单") || sign.contains("叫起分单") || sign.contains("点菜分单")
	                    || sign.contains("加菜分单") || sign.contains("制作分单") || sign.contains("制作单") || sign.contains("退菜单")
	                    || sign.contains("起菜单") || sign.contains("后厨联") || sign.contains("后厨单") || sign.contains("厨打单")
	                    || sign.contains("追加单") || sign.contains("点菜单") || sign.contains("加菜单") || sign.contains("换桌")
	                    || sign.contains("退菜联")) {
	                // yk is the line where the dish section starts, and 0 means not found yet. For
	                // 厨打单 it starts at 0, so the first separator with room after it sets yk.
	                int yk = sign.contains("厨打单") ? 0 : k;
	                String dishName = "";
	                String kws = "";
	                String qtyString = "";
	                boolean showFullSize = false;
	                boolean amtStr = false;
	                boolean firstSize = false;
	                boolean unitColumn = false;
	                String sizeStr = "";
	                String bz = "";
	                for (; k < lines.length; k++) {
	                    if (lines[k] == null)
	                        break;
	                    if ((c1 = lines[k].indexOf("下单时间")) >= 0) {
	                        dish.setTime(lines[k].substring(c1 + 5).trim());
	                        // A 16-character "yyyy-MM-dd HH:mm" is padded with the current ":ss".
	                        if (dish.getTime().length() == 16) {
	                            DateFormat format = new SimpleDateFormat(":ss");
	                            Date date = new Date();
	                            dish.setTime(dish.getTime() + format.format(date));
	                        }
	                    } else if ((c1 = lines[k].indexOf("打印时间:")) >= 0) {
	                        if (dish.getTime().isEmpty())
	                            dish.setTime(lines[k].substring(c1 + 5).trim());
	                    } else if (lines[k].startsWith("订单编号:")) {
	                        dish.setBillid(lines[k].substring(5).trim());
	                        closeBill = 1;
	                    } else if (lines[k].startsWith("订单号")) {
	                        dish.setBillid(lines[k].substring(4).trim());
	                    } else if (lines[k].startsWith("操作人")) {
	                        dish.setWaiter(lines[k].substring(4).trim());
	                    } else if (lines[k].equals("商品名称") || lines[k].equals("数量")) {
	                        dishName = "";
	                    } else if ((lines[k].contains("品") && lines[k].contains("数量"))
	                            || (lines[k].contains("名称") && lines[k].contains("数量"))) {
	                        dishName = "";
	                        yk = k;
	                    } else {
	                        if ((c2 = lines[k].indexOf("备注：")) >= 0) {
	                            dish.addBz(lines[k].substring(c2 + 3).trim());
	                            // After an order-number line, the remark may wrap over two more
	                            // lines. yk resets so the next separator restarts the dish
	                            // section.
	                            if (closeBill != 0) {
	                                // 整单备注后有可能换行
	                                if (lines.length > k + 1 && !lines[k + 1].contains("-------")) {
	                                    dish.addBz(lines[k + 1].trim());
	                                    if (lines.length > k + 2 && !lines[k + 2].contains("-------"))
	                                        dish.addBz(lines[k + 2].trim());
	                                }
	                                yk = 0;
	                            }
	                            continue;
	                        }
	                        if ((c2 = lines[k].indexOf("[BARCODE:")) >= 0) {
	                            // "[BARCODE:" is 9 characters. The number after it becomes the
	                            // dish id.
	                            dish.setId(KdsCenter.parseLongOrZero(extractNumber(lines[k].substring(c2 + 9))));
	                            continue;
	                        }
	                        if ((c2 = lines[k].indexOf("[口味:")) >= 0) {
	                            // A flavour tag adds a remark but does not skip the line, so the
	                            // rest of the loop still reads it.
	                            if ((c3 = lines[k].indexOf("]", c2 + 3)) > c2 + 3)
	                                dish.addBz(lines[k].substring(c2 + 4, c3).trim());
	                            else
	                                dish.addBz(lines[k].substring(c2 + 4).trim());
	                        }
	                        c2 = lines[k].indexOf("------------");
	                        // The first separator with at least two lines after it opens the dish
	                        // section.
	                        if (c2 >= 0 && yk == 0 && lines.length - k >= 3) {
	                            yk = k;
	                        } else if (c2 >= 0 && yk > 0) {
	                            if (dish.getQty() == 0 && !qtyString.isEmpty())
	                                dish.setQty(KdsCenter.parseFloatOrZero(qtyString));
	                            if (dishName.isEmpty())
	                                continue;
	                            if (dish.getQty() != 0) {
	                                dishEnd = k;
	                                continue;
	                            }
	                            dish.addBz(dishName);
	                            dishName = "";
	                        } else if (yk <= 0 || k >= dishEnd || lines[k].trim().isEmpty()) {
	                            // Only lines strictly past dishEnd are read as footer. Blank lines
	                            // and lines before yk fall through unused.
	                            if (k > dishEnd) {
	                                // 品项之后的单尾信息
	                                if (lines[k].contains("品") && lines[k].contains("数量")) {
	                                    dishEnd = lines.length;
	                                    dishName = "";
	                                    sizeStr = "";
	                                } else if ((c2 = lines[k].indexOf("单号:")) >= 0) {
	                                    dish.setBillid(lines[k].substring(c2 + 3).trim());
	                                } else if ((c2 = lines[k].indexOf("操作人:")) >= 0) {
	                                    dish.setWaiter(lines[k].substring(c2 + 4).trim());
	                                } else if ((c2 = lines[k].indexOf("下单人:")) >= 0) {
	                                    dish.setWaiter(lines[k].substring(c2 + 4).trim());
	                                } else if ((c2 = lines[k].indexOf("备注:")) >= 0) {
	                                    dish.addBz(lines[k].substring(c2 + 3).trim());
	                                } else if ((c2 = lines[k].indexOf("整单备注")) >= 0) {
	                                    dish.addBz(lines[k].substring(c2 + 5).trim());
	                                } else if ((c2 = lines[k].indexOf("时间:")) >= 0 && dish.getTime().isEmpty()) {
	                                    dish.setTime(lines[k].substring(c2 + 3).trim());
	                                } else if ((c2 = lines[k].indexOf("退菜原因")) >= 0) {
	                                    dish.addBz(lines[k].substring(c2 + 5).trim());
	                                } else {
	                                    // A 注：…换到 footer line moves the dish from the desk before
	                                    // "换到" to the ticket's own desk.
	                                    c1 = lines[k].indexOf("注：");
	                                    c2 = lines[k].indexOf(" ");
	                                    c3 = lines[k].indexOf("换到");
	                                    if (c1 >= 0 && c2 > 0 && c3 > c2) {
	                                        fromDesk = lines[k].substring(c2, c3).trim();
	                                        toDesk = dish.getDesk();
	                                    }
	                                }
	                            } else if ((c2 = lines[k].indexOf("打印时间:")) >= 0 && dish.getTime().isEmpty()) {
	                                dish.setTime(lines[k].substring(c2 + 5).trim());
	                            }
	                        } else if (lines[k].startsWith("就餐方式:")) {
	                        } else if (lines[k].startsWith("人数:")) {
	                            dish.setPerson(extractNumber(lines[k].substring(3).trim()));
	                        } else if (lines[k].startsWith("退菜时间")) {
	                            dish.setTime(lines[k].substring(5).trim());
	                        } else if (lines[k].startsWith("商品") && lines[k].contains("数量")) {
	                            dishName = "";
	                        } else if ((c2 = lines[k].indexOf("备注信息")) >= 0) {
	                            bz = lines[k].substring(c2 + 5).trim();
	                            showFullSize = false;
	                            amtStr = true;
	                            firstSize = false;
	                        } else if ((c2 = lines[k].indexOf("备注:")) >= 0) {
	                            // Drops the text from the privacy-number label through "餐具" and
	                            // keeps what is around it. "少辣 收餐人隐私号… 餐具3份" keeps "少辣 " and "3份".
	                            String v = lines[k].substring(c2 + 3).trim();
	                            int pos2 = v.indexOf("收餐人隐私号");
	                            c3 = v.indexOf("餐具");
	                            if (pos2 >= 0 && c3 > pos2) {
	                                if (pos2 > 0)
	                                    bz = bz + v.substring(0, pos2);
	                                if (c3 > 0)
	                                    bz = bz + v.substring(c3 + 2);
	                            } else {
	                                bz = bz + v;
	                            }
	                            showFullSize = false;
	                            amtStr = true;
	                            firstSize = false;
	                        } else if ((c2 = lines[k].indexOf("退菜原因")) >= 0) {
	                            bz = lines[k].substring(c2 + 5).trim();
	                            showFullSize = false;
	                            amtStr = true;
	                            firstSize = false;
	                        } else if ((c2 = lines[k].indexOf("做法:")) >= 0) {
	                            if ((c3 = lines[k].indexOf(' ', c2 + 3)) > c2)
	                                kws = kws + " " + lines[k].substring(c2 + 3, c3).trim() + lines[k].substring(c3 + 1).trim();
	                            else
	                                kws = kws + " " + lines[k].substring(c2 + 3).trim();
	                            showFullSize = false;
	                            amtStr = false;
	                            firstSize = true;
	                        } else if ((c2 = lines[k].indexOf("规格:")) >= 0) {
	                            if ((c3 = lines[k].indexOf(' ', c2 + 3)) > c2)
	                                bz = bz + " " + lines[k].substring(c2 + 3, c3).trim() + lines[k].substring(c3 + 1).trim();
	                            else
	                                bz = bz + " " + lines[k].substring(c2 + 3).trim();
	                            showFullSize = false;
	                            amtStr = true;
	                            firstSize = false;
	                        } else if ((c2 = lines[k].indexOf("-加料:")) >= 0) {
	                            kws = kws + lines[k].substring(c2 + 4).trim();
	                            showFullSize = false;
	                            amtStr = false;
	                            firstSize = true;
	                        } else {
	                            String v = lines[k].trim();
	                            if (v.equals("单位")) {
	                                // A bare "单位" header means quantity and unit come on separate
	                                // lines. See the unitColumn branch below.
	                                unitColumn = true;
	                                continue;
	                            }
	                            int posx = v.lastIndexOf("x");
	                            // Multi-dish takeout layout: "name x2 unit". The number must
	                            // follow the 'x' directly, or the unit offset lands wrong.
	                            if (mulDish && dish.getIsTakout() == 1 && posx > 0 && !extractNumber(v.substring(posx)).isEmpty()) {
	                                String qty = extractNumber(v.substring(posx));
	                                if (dishName.isEmpty()) {
	                                    dishName = v.substring(0, posx).trim();
	                                    dish.setQty(KdsCenter.parseFloatOrZero(qty));
	                                    continue;
	                                } else if (v.charAt(1) == '.') {
	                                    // 新的一道菜开始，先保存上一道
	                                    Dish d = new Dish(dish);
	                                    if (bp)
	                                        d.setName("[补]" + stripDishNumber(dishName));
	                                    else
	                                        d.setName(stripDishNumber(dishName));
	                                    d.setUnit(sizeStr);
	                                    d.addBz(bz);
	                                    d.setKw(kws);
	                                    addDishs.add(d);
	                                    dish.setQty(KdsCenter.parseFloatOrZero(qty));
	                                    sizeStr = v.substring(posx + 1 + qty.length()).trim();
	                                    dishName = v.substring(2, posx).trim();
	                                    bz = "";
	                                    kws = "";
	                                    continue;
	                                } else if (v.charAt(0) == '-') {
	                                    if (dishName.charAt(0) == '-') {
	                                        Dish d = new Dish(dish);
	                                        if (bp)
	                                            d.setName("[补]" + stripDishNumber(dishName));
	                                        else
	                                            d.setName(stripDishNumber(dishName));
	                                        d.setUnit(sizeStr);
	                                        d.addBz(bz);
	                                        d.setKw(kws);
	                                        addDishs.add(d);
	                                    } else {
	                                        bz = dishName + bz;
	                                    }
	                                    dish.setQty(KdsCenter.parseFloatOrZero(qty));
	                                    sizeStr = v.substring(posx + 1 + qty.length()).trim();
	                                    dishName = v.substring(0, posx).trim();
	                                    continue;
	                                }
	                            }

	                            // A set-meal or channel title line becomes the remark prefix. The
	                            // quantity and name reset, and showFullSize makes the next line
	                            // the dish.
	                            if ((v.contains("美团") || v.contains("抖音") || v.contains("套餐") || v.contains("人餐"))
	                                    && (v.contains("人") || v.contains("餐") || v.contains("元"))) {
	                                // 套餐标题行作为备注，后续行为套餐内容
	                                if (v.startsWith("1.")) {
	                                    bz = dishName + v.substring(2);
	                                } else
	                                    bz = dishName + v;
	                                dish.setQty(0.0F);
	                                dishName = "";
	                                sizeStr = "";
	                                showFullSize = true;
	                                continue;
	                            }
	                            // Every branch except the last ends set-meal mode. A "(退)-" prefix
	                            // is 4 characters. The line is then split as "name qty unit" on
	                            // its last space.
	                            if (showFullSize) {
	                                if (v.startsWith("(退)-")) {
	                                    v = v.substring(4);
	                                    showFullSize = false;
	                                } else if (v.startsWith("(")) {
	                                    showFullSize = false;
	                                } else if (v.startsWith("-") || v.startsWith(".")) {
	                                    v = v.substring(1);
	                                    showFullSize = false;
	                                } else {
	                                    if (KdsCenter.parseFloatOrZero(v) == 0)
	                                        bz = bz + v;
	                                    v = dishName;
	                                }
	                                posx = v.lastIndexOf(' ');
	                                if (posx > 0 && !extractNumber(v.substring(posx)).isEmpty()) {
	                                    String qty = extractNumber(v.substring(posx));
	                                    dish.setQty(KdsCenter.parseFloatOrZero(qty));
	                                    sizeStr = v.substring(posx + 1 + qty.length()).trim();
	                                    dishName = v.substring(0, posx).trim();
	                                } else
	                                    dishName = v;
	                                continue;
	                            }
	                            // First line of a dish. The name and quantity are split on a tab,
	                            // or else on the last space when that column holds a number.
	                            if (dishName.isEmpty()) {
	                                posx = v.indexOf(9);
	                                int posy = v.lastIndexOf(' ');
	                                if (posx > 1) {
	                                    dishName = v.substring(0, posx).trim();
	                                    String temp = v.substring(posx).trim();
	                                    String qty = extractNumber(temp);
	                                    dish.setQty(KdsCenter.parseFloatOrZero(qty));
	                                    sizeStr = temp.substring(temp.indexOf(qty) + qty.length()).trim();
	                                } else if (posy > 1 && !extractNumber(v.substring(posy)).isEmpty()) {
	                                    dishName = v.substring(0, posy).trim();
	                                    String temp = v.substring(posy).trim();
	                                    int posz = dishName.lastIndexOf(' ');
	                                    // 带价格列时，最后一列是金额，前一列是数量
	                                    if (diffPrice != 0 && posz > 1 && !extractNumber(dishName.substring(posz)).isEmpty()) {
	                                        qtyString = extractNumber(temp);
	                                        String q1 = extractNumber(dishName.substring(posz));
	                                        dish.setQty(KdsCenter.parseFloatOrZero(q1));
	                                        sizeStr = dishName.substring(posz + 1 + q1.length()).trim();
	                                        dishName = dishName.substring(0, posz).trim();
	                                    } else {
	                                        String qty = extractNumber(temp);
	                                        dish.setQty(KdsCenter.parseFloatOrZero(qty));
	                                        sizeStr = temp.substring(temp.indexOf(qty) + qty.length()).trim();
	                                    }
	                                } else
	                                    dishName = v;

	                                amtStr = false;
	                                firstSize = false;
	                            } else if (qtyString.isEmpty() && KdsCenter.parseFloatOrZero(v) != 0) {
	                                qtyString = v;
	                            } else if (v.startsWith("x") && KdsCenter.parseFloatOrZero(extractNumber(v)) != 0) {
	                                String qty = extractNumber(v);
	                                dish.setQty(KdsCenter.parseFloatOrZero(qty));
	                                sizeStr = v.substring(v.indexOf(qty) + qty.length()).trim();
	                            } else if (dish.getQty() == 0 && sizeStr.isEmpty() && KdsCenter.parseFloatOrZero(extractNumber(v)) != 0) {
	                                String qty = extractNumber(v);
	                                dish.setQty(KdsCenter.parseFloatOrZero(qty));
	                                sizeStr = v.substring(v.indexOf(qty) + qty.length()).trim();
	                            } else if (amtStr) {
	                                bz = bz + v;
	                            } else if (firstSize) {
	                                kws = kws + v;
	                            } else if (v.contains(" ") && v.contains("(") && v.contains(".")) {
	                                posx = v.lastIndexOf("X");
	                                if (posx == -1)
	                                    posx = v.lastIndexOf(" ");
	                                if (posx == -1)
	                                    posx = v.lastIndexOf(" ");
	                                String qty = "";
	                                if (posx > 0)
	                                    qty = extractNumber(v.substring(posx + 1));
	                                if (!qty.isEmpty()) {
	                                    // 新的一道菜开始，先保存上一道
	                                    Dish d = new Dish(dish);
	                                    if (bp)
	                                        d.setName("[补]" + stripDishNumber(dishName));
	                                    else
	                                        d.setName(stripDishNumber(dishName));
	                                    d.setUnit(sizeStr);
	                                    d.addBz(bz);
	                                    d.setKw(kws);
	                                    addDishs.add(d);
	                                    dish.setQty(KdsCenter.parseFloatOrZero(qty));
	                                    sizeStr = v.substring(posx + 1 + qty.length()).trim();
	                                    dishName = v.substring(0, posx).trim();
	                                    bz = "";
	                                    kws = "";
	                                }
	                            } else if (unitColumn && !qtyString.isEmpty() && dish.getQty() == 0 && sizeStr.isEmpty()) {
	                                dish.setQty(KdsCenter.parseFloatOrZero(qtyString));
	                                qtyString = "";
	                                sizeStr = v;
	                                firstSize = true;
	                            } else if (dishName.length() <= 3 && dishName.charAt(dishName.length() - 1) == '.') {
	                                dishName = v;
	                            } else if (v.equals("!") || v.equals("%")) {
	                                continue;
	                            } else if (v.length() == 1 && dish.getQty() > 9 && (sizeStr.isEmpty() || sizeStr.equals("/"))) {
	                                sizeStr = v;
	                            } else
	                                dishName = dishName + v;
	                            dish.getQtyStr();
	                        }
	                    }
	                }
	                if (dishName.startsWith("(退)") && sign.contains("厨打单-单品")) {
	                    sign = "厨打单-退菜";
	                }
	                // A leading "(x)" tag is cut from the name. Status tags are dropped, "等" means
	                // wait-for-call (fsStr 叫), and any other tag becomes a remark.
	                dishName = stripDishNumber(dishName);
	                c1 = dishName.indexOf('(');
	                c2 = dishName.indexOf(')');
	                String temp;
	                if (c1 == 0 && c2 > 0) {
	                    temp = dishName.substring(c1 + 1, c2).trim();
	                    dishName = dishName.substring(c2 + 1).trim();
	                    // 避免和前面的（退）（催）等标记冲突
	                    if (!(temp.equals("退") || temp.equals("催") || temp.equals("起") || temp.equals("转"))) {
	                        if (temp.equals("等"))
	                            dish.setFsStr("叫");
	                        else
	                            dish.addBz(temp);
	                    }
	                    if (dishName.startsWith("-"))
	                        dishName = dishName.substring(1).trim();
	                } else if (c1 > 1 && c2 > c1 && dishName.substring(c1 + 1, c2).trim().equals("等叫")) {
	                    dish.setFsStr("叫");
	                    dishName = dishName.substring(0, c1).trim();
	                }
	                if (dishName.startsWith("【等叫】")) {
	                    dishName = dishName.substring(4).trim();
	                    dish.setFsStr("叫");
	                }
	                dish.setKw(kws);
	                // The alias is looked up on the bare name before the reprint prefix is added.
	                if (applyAlias) {
	                    dishName = extractKeyword(dish, dishName);
	                }
	                if (bp)
	                    dishName = "[补]" + dishName;
	                dish.setName(dishName.trim());
	                // qtyString is either the fallback quantity or, when a quantity is already
	                // set, the amount.
	                if (dish.getQty() == 0 && !qtyString.isEmpty())
	                    dish.setQty(KdsCenter.parseFloatOrZero(qtyString));
	                else
	                    dish.setAmt(qtyString);
	                dish.setUnit(sizeStr);
	                dish.addBz(bz);
	                dish.getName();
	                dish.getKw();
	                // "预订单" is removed from the desk before the timeout lookup, so filters match
	                // the plain desk.
	                dish.setDesk(dish.getDesk().replace("预订单", ""));
	                dish.setTimeout(findFilterValue(dish.getDesk(), dish.getName()));
	                if (sign.contains("催菜单")) {
	                    dish.setFs(54);
	                    res = applyStatusToDish(dish, "急", false);
	                } else if (sign.contains("起菜单") || sign.contains("叫起分单")) {
	                    dish.setFs(57);
	                    res = applyStatusToDish(dish, "起", false);
	                } else if (sign.contains("退菜单") || sign.contains("退菜联")) {
	                    // 去除退菜字样
	                    if (dish.getName().startsWith("【退菜】"))
	                        dish.setName(dish.getName().substring(4).trim());
	                    // Refunds return here, so the success tail below does not run for them.
	                    // They are queued for output unless the ticket is a reprint.
	                    if (!lines[0].contains("*补打*")) {
	                        outputQueue.offer(dish);
	                    }
	                    return refundDish(dish, null, dish.getQty() < 0);
	                } else if (sign.contains("退菜") && sign.contains("厨打单")) {
	                    // 厨打单 refunds are queued even on a reprint.
	                    outputQueue.offer(dish);
	                    return refundDish(dish, null, dish.getQty() < 0);
	                } else if (sign.contains("转菜单") || sign.contains("换桌")) {
	                    dish.setFs(70);
	                    // The dish is found by source desk and name, then retargeted. setIsPost(0)
	                    // clears its posted flag.
	                    Dish existDish = findActiveDish(fromDesk, dish.getName());
	                    if (existDish != null) {
	                        existDish.addBz("  " + fromDesk + "-转台");
	                        existDish.setDeskid(fromDesk);
	                        existDish.setDesk(toDesk);
	                        existDish.setIsPost(0);
	                        rebuildDoneView();
	                        res = 4;
	                    } else {
	                        res = 0;
	                    }
	                } else {
	                    // A reprint is skipped if it matches an active dish, or the last dish
	                    // added, by compare, time, desk and quantity. tempDish covers a dish that
	                    // is no longer in activeDishes2.
	                    if (lines[0].contains("*补打*")) {
	                        // 补打的单据已存在时不再重复添加
	                        boolean exist = false;
	                        Iterator<Dish> it = activeDishes2.iterator();
	                        while (it.hasNext()) {
	                            Dish d = it.next();
	                            if (!d.compare(dish))
	                                continue;
	                            if (d.getTime().equals(dish.getTime()) && d.getDesk().equals(dish.getDesk())
	                                    && d.getQty().equals(dish.getQty())) {
	                                exist = true;
	                            }
	                        }
	                        if (tempDish.compareNoFs(dish) && tempDish.getTime().equals(dish.getTime())
	                                && tempDish.getDesk().equals(dish.getDesk()) && tempDish.getQty().equals(dish.getQty())) {
	                            exist = true;
	                        }
	                        if (!exist) {
	                            tempDish = dish;
	                            res = addDish2(dish, null);
	                        } else
	                            res = 0;
	                    } else {
	                        tempDish = dish;
	                        // An empty addDishs means a single dish. In the multi-dish layout, the
	                        // last dish joins the ones collected earlier.
	                        if (!addDishs.isEmpty())
	                            addDishs.add(dish);
	                        res = addDish2(dish, addDishs);
	                    }
	                }
	            } else {
	                res = 0;
	            }
	            if (res > 0) {
	                // fs 51 or more goes to the output queue. A nameless dish below fs 61 is still
	                // accepted but logged.
	                if (dish.getFs() >= 51)
	                    outputQueue.offer(dish);
	                changed = true;
	                if (dish.getFs() < 61 && dish.getName().trim().isEmpty()) {
	                    errorLog.append("无效菜品MT2：" + dish.getDishString());
	                }
	                return res;
	            }
	            // Reached for unknown kinds, missing desks and failed handlers.
	            errorLog.append("解析MT2失败：" + dish.getDishString());
	            return res;
	        } catch (Exception e) {
	            errorLog.append("解析MT2错误：" + e.getLocalizedMessage());
	            return 0;
	        }
	    }
}
