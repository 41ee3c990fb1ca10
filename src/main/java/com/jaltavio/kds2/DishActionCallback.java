/*
 * Acts on the label the user picks from a dish's action menu, for the dish given at construction.
 * It reprints the dish ticket, prints a summary bill for the dish's desk, or moves a done dish
 * back out of the done lane. After any label that does not return early, including one that
 * matches no case, it uploads a log line.
 */
package com.jaltavio.kds2;

import app.support.ResultCallback;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;

import es.dmoral.toasty.Toasty;

import java.util.List;

public class DishActionCallback implements ResultCallback
{
    public final KdsMainActivity activity;
    public final Dish dish;

    public DishActionCallback(final KdsMainActivity activity, final Dish dish)
    {
        this.activity = activity;
        this.dish = dish;
    }

    @Override
    public void onSuccess(Object result)
    {
        // A null result makes the String switch below throw a NullPointerException.
        String errTest = (String) result;

        switch (errTest) {
        case "补打":
            KdsUtils.printDishTicket(activity, KdsUtils.PRINT_RECEIPT, dish);
            break;

        case "总单":
            Dish sumDish = null;
            String strKw = "";
            int unionNum = 0;

            List<Dish> chkList = activity.dishMgr.getDisplayList();

            // Takes a copy of the first displayed dish at the same desk, so the fields set below
            // leave the displayed dish as it is.
            for (Dish xx : chkList)  {
                if (xx.getDesk().equals(dish.getDesk())) {
                    sumDish = new Dish(xx);

                    List<Dish> ss = xx.getUnionsByOrd();

                    strKw = "";

                    for (Dish uu : ss) {
                        strKw += (uu.getName() + uu.getKw() + "\t x " + uu.getQtyUnit() + "\n");
                        unionNum++;
                    }

                    break;
                }
            }

            // If no displayed dish shares the desk, no summary bill is printed.
            if (sumDish != null)
            {
                // The summary uses the union count as its quantity. For example, three unions give
                // qty and org_qty of 3.0 with unit "道", and one text line per union in kw.
                sumDish.setName("");
                sumDish.setOrg_qty((float) unionNum);
                sumDish.setQty((float) unionNum);
                sumDish.setUnit("道");
                sumDish.setKw(strKw);

                KdsUtils.printBill(activity, sumDish);
            }

            break;

        case "撤回":
            // Only a DONE dish can be withdrawn, and only while getDurationDone() is below
            // DishMgr.dishSeq. Both early returns skip the log upload at the end.
            if (dish.getState() != Dish.Status.DONE) {
                Toasty.info(activity, "不能撤回此单据！").show();
                return;
            }

            if (dish.getDurationDone() >= DishMgr.dishSeq) {
                Toasty.info(activity, "超过" + DishMgr.dishSeq + "分钟无法撤回！").show();
                return;
            }

            // 如果是预约就当作新出品
            if (activity.dishMgr.getMode() == DishMgr.KDSMode.PRE) {
                // In PRE mode, a copy is queued with a fresh receive time, fs '1' and bFwd 0. In
                // other modes, a copy is queued with fs '/' only when bFlw is 1.
                Dish offerAgain = new Dish(dish);

                offerAgain.newReceiveTime();
                offerAgain.setFs('1');
                offerAgain.setbFwd(0);
                activity.dishMgr.getOutboundQueue().offer(offerAgain);
            }
            else {
                if (dish.getbFlw() == 1) {
                    Dish pendingDish = new Dish(dish);

                    pendingDish.setFs('/');
                    pendingDish.setbFwd(0);
                    activity.dishMgr.getOutboundQueue().offer(pendingDish);
                }
            }

            // The dish leaves the done state and loses its printed time, and the two lanes it can
            // move between are redrawn.
            activity.dishMgr.restoreDone(dish);
            KdsUtils.forgetPrintedTime(dish);
            activity.refreshLane(Dish.Status.RIGHT);
            activity.refreshLane(Dish.Status.DONE);
            break;
        }

        // Log code "201" records the label, desk, name and quantity with unit.
        KdsCenter.uploadLog("201", errTest + " , " + dish.getDesk() + "|" + dish.getName() + "x" + dish.getQtyUnit());
    }

    @Override
    public void error(Object e)
    {
    }
}
