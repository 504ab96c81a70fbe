/*
 * Evaluates a set of spreadsheet financial and date functions, each instance bound to one opcode
 * that selects a branch of evaluate. The no-argument constructor builds one instance per function,
 * marks it as an add-in, finishes its setup and sets its flags. evaluate reads arguments along the
 * cell chain that starts at the result cell, checks them, and overwrites that cell with either a
 * number or error code 6. The coupon-date helpers work on JapaneseDate objects owned by the
 * EvalContext and write into a scratch date the caller passes in. Several branches first store
 * frequency, basis, coupon counts and fractions in the context, because the later helpers such as
 * setupCoupons, priceFromYield and yieldFromPrice read them from there.
 */
package com.mirafen.formula;

import com.mirafen.core.JapaneseDate;

/**
 * Each instance computes the single function chosen by its opcode field, so one object exists per
 * supported function.
 */
public class ExtendedFinancialFunction extends BaseFunction {
	/**
	 * Creates one instance for each of the 35 opcodes in turn, repeating the same steps for each:
	 * construct, markAddIn, finishSetup, then assign flags. The last two numbers passed match the
	 * argument counts that evaluate accepts. For example, Accrint gets 6 and 7 because its seventh
	 * argument, basis, is optional, while Effect gets 2 and 2 because it takes no optional
	 * argument.
	 */
	ExtendedFinancialFunction() {
		ExtendedFinancialFunction function;
		(function = new ExtendedFinancialFunction(Accrint, "Accrint", 0x400000C0 + 101, 6, 7)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Accrintm, "Accrintm", 0x400000C0 + 102, 3, 5)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Amordegrc, "Amordegrc", 0x400000C0 + 103, 6, 7)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Amorlinc, "Amorlinc", 0x400000C0 + 104, 6, 7)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Coupdaybs, "Coupdaybs", 0x400000C0 + 105, 3, 4)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Coupdays, "Coupdays", 0x400000C0 + 106, 3, 4)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Coupdaysnc, "Coupdaysnc", 0x400000C0 + 107, 3, 4)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Coupncd, "Coupncd", 0x400000C0 + 108, 3, 4)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Coupnum, "Coupnum", 0x400000C0 + 109, 3, 4)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Couppcd, "Couppcd", 0x400000C0 + 110, 3, 4)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Cumipmt, "Cumipmt", 0x400000C0 + 111, 6, 6)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Cumprinc, "Cumprinc", 0x400000C0 + 112, 6, 6)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Disc, "Disc", 0x400000C0 + 113, 4, 5)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Duration, "Duration", 0x400000C0 + 116, 5, 6)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Effect, "Effect", 0x400000C0 + 117, 2, 2)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Intrate, "Intrate", 0x400000C0 + 119, 4, 5)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Mduration, "Mduration", 0x400000C0 + 120, 5, 6)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Nominal, "Nominal", 0x400000C0 + 121, 2, 2)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Oddfprice, "Oddfprice", 0x400000C0 + 122, 8, 9)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Oddfyield, "Oddfyield", 0x400000C0 + 123, 8, 9)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Oddlprice, "Oddlprice", 0x400000C0 + 124, 7, 8)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Oddlyield, "Oddlyield", 0x400000C0 + 125, 7, 8)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Price, "Price", 0x400000C0 + 126, 6, 7)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Pricedisc, "Pricedisc", 0x400000C0 + 127, 4, 5)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Pricemat, "Pricemat", 0x400000C0 + 128, 5, 6)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Received, "Received", 0x400000C0 + 129, 4, 5)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Tbilleq, "Tbilleq", 0x400000C0 + 130, 3, 3)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Tbillprice, "Tbillprice", 0x400000C0 + 131, 3, 3)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Tbillyield, "Tbillyield", 0x400000C0 + 132, 3, 3)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Yield, "Yield", 0x400000C0 + 135, 6, 7)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Yielddisc, "Yielddisc", 0x400000C0 + 136, 4, 5)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Yieldmat, "Yieldmat", 0x400000C0 + 137, 5, 6)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Edate, "Edate", 0x400000C0 + 56, 2, 2)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Eomonth, "Eomonth", 0x400000C0 + 57, 2, 2)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
		(function = new ExtendedFinancialFunction(Yearfrac, "YearFrac", 0x400000C0 + 60, 2, 3)).markAddIn();
		function.finishSetup();
		function.flags = 4128;
	}

	/**
	 * Passes the name and the two argument bounds to the base class and keeps only the opcode,
	 * which later picks the branch in evaluate.
	 */
	public ExtendedFinancialFunction(byte opcode, String s, int n, int i, int j) {
		super(s, true, 255, i, j, (short)-1);
		this.opcode = opcode;
	}

	/*
	 *    evaluate -- computes the function selected by opcode.
	 */

	@Override
	public void evaluate(EvalContext context, int argc) {
		int offset;
		Cell arg;
		Cell result;

		// offset stays 0 for every function except Cumprinc, which sets it to 1 before falling
		// into the Cumipmt code.
		offset = 0;

		switch (opcode) {

		case Accrint:// ACCRINT(issue,firstInterest,settlement,rate,par,Frequency,[basis])
			{
				if (!context.checkArgCount(4))
					break;
				// The result cell holds the first argument, and next() walks to the following
				// ones. The answer is written back into this same cell, so every argument must be
				// read before result.set is called.
				result = context.resultCell();
				int issueDate = (int)result.number();
				arg = result.next();
				int firstInterest = (int)arg.number();
				arg = arg.next();
				int settlementDate = (int)arg.number();
				// The context's prevCoupon is loaded with the issue date, issue with the
				// first-interest date and settlement with the settlement date. Issue must be
				// strictly before settlement, otherwise error code 6 is set.
				if (!(context.prevCoupon.decodeSerial(issueDate, 0) && context.issue.decodeSerial(firstInterest, 0)
					&& context.settlement.decodeSerial(settlementDate, 0) && issueDate < settlementDate)) {
					result.set((short)6);
					break;
				}
				arg = arg.next();
				double rate = arg.number();
				double par = 1000; // default par value
				arg = arg.next();
				// An empty par argument keeps the default of 1000. A non-empty one must resolve,
				// otherwise the error is reported with argc and the branch stops.
				if (!arg.isEmpty()) {
					if (!arg.resolve(context)) {
						context.reportError(argc);
						break;
					}
					par = arg.number();
				}
				arg = arg.next();
				if (!arg.resolve(context)) {
					context.reportError(argc);
					break;
				}
				int frequency = (int)arg.number();
				int basis = 0;
				if (argc == 7) {
					arg = arg.next();
					if (!arg.resolve(context)) {
						context.reportError(argc);
						break;
					}
					basis = (int)arg.number();
				}
				// Frequency must be 1, 2 or 4 because the coupon helpers step by 12 / frequency
				// months. For example, frequency 4 steps 3 months at a time.
				if (rate <= 0.0D || par <= 0.0D || basis < 0 || basis > 4 || frequency != 1 && frequency != 2 && frequency != 4) {
					result.set((short)6);
					break;
				}
				// The coupon helpers take their coupon month and day from the maturity date. When
				// the first-interest date falls after settlement it is used directly; otherwise a
				// date one year after settlement, carrying the first-interest month and day, is
				// built instead.
				if (context.issue.serial > context.settlement.serial)
					context.maturity.decodeSerial((int)context.issue.serial, 0);
				else {
					context.maturity.year = (short)(context.settlement.year + 1);
					context.maturity.month = context.issue.month;
					context.maturity.day = context.issue.day;
					// 29 February carried into a non-leap year becomes the 28th, so
					// recomputeSerial receives a date that exists.
					if (!JapaneseDate.isLeapYear(context.maturity.year) && context.maturity.month == 2 && context.maturity.day == 29)
						context.maturity.day--;
					context.maturity.recomputeSerial();
				}
				double sum = 0.0D;
				// Each pass adds the fraction of a coupon period from prevCoupon to its next
				// coupon date, then moves prevCoupon to that date. tempB and prevCoupon are
				// swapped rather than copied, so after the loop the context fields point at
				// exchanged objects.
				while (context.prevCoupon.serial < context.settlement.serial) {
					sum += couponDaysAfter(context.prevCoupon, context.maturity, frequency, basis, context.work) / couponDaysInPeriod(context.prevCoupon,
						context.maturity, frequency, basis, context.work);
					nextCouponDate(context.prevCoupon, context.maturity, frequency, basis, context.tempB);
					JapaneseDate swap = context.tempB;
					context.tempB = context.prevCoupon;
					context.prevCoupon = swap;
				}

				// When the walk steps past settlement, the part of the last period that lies after
				// settlement is subtracted, so only interest accrued up to settlement remains.
				if (context.prevCoupon.serial > context.settlement.serial)
					sum -= couponDaysAfter(context.settlement, context.maturity, frequency, basis, context.work) / couponDaysInPeriod(context.settlement,
						context.maturity, frequency, basis, context.work);
				// For example, par 1000, rate 0.1, frequency 2 and a summed fraction of 1.5
				// periods give 1000 * 0.1 * 1.5 / 2 = 75.
				result.set(par * rate * sum / frequency);
				break;
			}

		case Accrintm: // ACCRINTM(issue,settlement,rate,par,[basis])
			{
				if (!context.checkArgCount(3))
					break;
				result = context.resultCell();
				int issueDate = (int)result.number();
				arg = result.next();
				int settlementDate = (int)arg.number();
				// Issue goes into prevCoupon and settlement into settlement. When the dates fail
				// to decode or are out of order, the branch drops to the error code set at its
				// end.
				if (context.prevCoupon.decodeSerial(issueDate, 0) && context.settlement.decodeSerial(settlementDate, 0) && issueDate < settlementDate) {
					arg = arg.next();
					double rate = arg.number();
					double par = 1000D;
					int basis = 0;
					// par is read only when there are at least 4 arguments, and a blank par keeps
					// 1000; basis is read only when there are at least 5.
					if (argc > 3) {
						arg = arg.next();
						if (!arg.isEmpty()) {
							if (!arg.resolve(context)) {
								context.reportError(argc);
								break;
							}
							par = arg.number();
						}
						if (argc > 4) {
							arg = arg.next();
							if (!arg.resolve(context)) {
								context.reportError(argc);
								break;
							}
							basis = (int)arg.number();
						}
					}
					if (rate <= 0.0D || par <= 0.0D || basis < 0 || basis > 4) {
						result.set((short)6);
						break;
					}
					// Interest is par * rate * year fraction. For example, par 1000, rate 0.05 and
					// half a year give 25.
					result.set(par * rate * yearFrac(basis, context.prevCoupon, context.settlement, context.work));
					break;
				}
				result.set((short)6);
				break;
			}

		case Amordegrc: //  AMORDEGRC(cost,datePurchased,firstPeriod,salvage,periodNumber,rate,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				double cost = result.number();
				arg = result.next();
				int purchased = (int)arg.number();
				arg = arg.next();
				int firstPeriod = (int)arg.number();
				arg = arg.next();
				double salvage = arg.number();
				arg = arg.next();
				int period = (int)arg.number();
				arg = arg.next();
				double rate = arg.number();
				// life is the number of years implied by the rate. For example, rate 0.25 gives 4;
				// a rate of 0 gives an infinite life.
				double life = 1.0D / rate;
				// basis is stored in the context and defaults to 0 unless there are 7 arguments.
				// Basis 2 is rejected below, along with any value outside 0 to 4.
				context.basis = argc != 7 ? 0 : (int)arg.next().number();
				if (context.settlement.decodeSerial(purchased, 0) && context.maturity.decodeSerial(firstPeriod, 0) && period >= 0 && !(rate < 0.0D)
					&& !(salvage < 0.0D) && !(cost <= 0.0D) && context.basis >= 0 && context.basis != 2 && context.basis <= 4
					&& (!(life < 3D) && !(life > 4D) || !(life < 5D)) && purchased < firstPeriod) {
					// The coefficient depends on life: 1.5 up to 4 years, 2 above 4 and up to 6
					// years, and 2.5 above 6 years. For example, life 4 gives 1.5 and life 5 gives
					// 2.
					double coefficient = life > 4D ? life > 6D ? 2.5D : 2D : 1.5D;
					// Period 0 covers only the part of a year from purchase to the end of the
					// first period. For basis 1 this is the raw day count divided by 365 or 366,
					// depending on whether the purchase year is a leap year.
					double firstFraction = yearFrac(context.basis, context.settlement, context.maturity, context.work);
					if (context.basis == 1)
						firstFraction = (firstPeriod - purchased) / (JapaneseDate.isLeapYear(context.settlement.year) ? 366D : 365D);
					// lastPeriod is life truncated to an integer. The loop runs periods 0 through
					// the requested one and lowers cost by each period's depreciation, so the
					// amount for the requested period is the one returned.
					int lastPeriod = (int)life;
					int n = 0;
					double depreciation;
					while (true) {
						double amount = cost * rate * (n != 0 ? 1.0D : firstFraction) * coefficient;
						// The second-to-last period takes half of the remaining cost and the last
						// period takes all of it. For example, with life 4, period 3 takes half
						// and period 4 takes the rest.
						if (n == lastPeriod - 1)
							amount = 0.5D * cost;
						else
						if (n == lastPeriod)
							amount = cost;
						// Each period's amount is rounded to a whole number before it is
						// subtracted from cost.
						depreciation = java.lang.Math.round(amount);
						// Once the remaining cost falls below salvage, the loop stops and returns
						// 0, whatever period was requested.
						if (cost < salvage) {
							depreciation = 0.0D;
							break;
						}
						cost -= depreciation;
						if (n == period)
							break;
						n++;
					}
					result.set(depreciation);
					break;
				}
				result.set((short)6);
				break;
			}

		case Amorlinc: // AMORLINC(cost,datePurchased,firstPeriod,salvage,periodNumber,rate,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				double cost = result.number();
				arg = result.next();
				int purchased = (int)arg.number();
				arg = arg.next();
				int firstPeriod = (int)arg.number();
				arg = arg.next();
				double salvage = arg.number();
				arg = arg.next();
				int period = (int)arg.number();
				arg = arg.next();
				double rate = arg.number();
				context.basis = argc != 7 ? 0 : (int)arg.next().number();
				if (context.settlement.decodeSerial(purchased, 0) && context.maturity.decodeSerial(firstPeriod, 0) && period >= 0 && !(rate < 0.0D)
					&& !(salvage < 0.0D) && !(cost <= 0.0D) && context.basis >= 0 && context.basis != 2 && context.basis <= 4 && purchased < firstPeriod) {
					// remaining tracks book value, while each period's charge is computed from the
					// original cost, so the charge is the same for every full period.
					double remaining = cost;
					double firstFraction = yearFrac(context.basis, context.settlement, context.maturity, context.work);
					if (context.basis == 1)
						firstFraction = (firstPeriod - purchased) / (JapaneseDate.isLeapYear(context.settlement.year) ? 366D : 365D);
					int n = 0;
					double depreciation;
					while (true) {
						depreciation = cost * rate * (n != 0 ? 1.0D : firstFraction);
						remaining -= depreciation;
						// A period that would take book value below salvage is reduced by the
						// shortfall. For example, cost 1000, rate 0.3, salvage 100 and a first
						// fraction of 1 give 300 for periods 0 to 2 and 0 for period 3.
						if (remaining < salvage)
							depreciation -= salvage - remaining;
						// Once a period's charge reaches zero or below, 0 is returned without
						// walking further periods.
						if (depreciation <= 0.0D) {
							depreciation = 0.0D;
							break;
						}
						if (n == period)
							break;
						n++;
					}
					result.set(depreciation);
					break;
				}
				result.set((short)6);
				break;
			}

		case Coupdaybs: // COUPDAYBS(settlement,maturity,Frequency,[basis])
			// checkArgs decodes settlement and maturity into the context and stores frequency and
			// basis there. The helper call that follows relies on those fields having been set.
			if (checkArgs(context, argc))
				context.resultCell().set(couponDaysBefore(context.settlement, context.maturity, context.frequency, context.basis, context.work));
			break;

		case Coupdays: // COUPDAYS(settlement,maturity,Frequency,[basis])
			if (checkArgs(context, argc))
				context.resultCell().set(couponDaysInPeriod(context.settlement, context.maturity, context.frequency, context.basis, context.work));
			break;

		case Coupdaysnc: // COUPDAYSNC(settlement,maturity,Frequency,[basis])
			if (checkArgs(context, argc))
				context.resultCell().set(couponDaysAfter(context.settlement, context.maturity, context.frequency, context.basis, context.work));
			break;

		case Coupncd: // COUPNCD(settlement,maturity,Frequency,[basis])
			if (!checkArgs(context, argc))
				break;
			// nextCouponDate leaves the next coupon date in context.work and returns false when
			// that date cannot be built; its serial then becomes the result.
			if (nextCouponDate(context.settlement, context.maturity, context.frequency, context.basis, context.work))
				context.resultCell().set(context.work.serial);
			else
				context.resultCell().set((short)6);
			break;

		case Coupnum: // COUPNUM(settlement,maturity,Frequency,[basis])
			// The number of coupons remaining is counted from the coupon date on or before
			// settlement up to maturity.
			if (checkArgs(context, argc))
				context.resultCell().set(couponNumber(context.settlement, context.maturity, context.frequency, context.basis, context.work));
			break;

		case Couppcd: // COUPPCD(settlement,maturity,Frequency,[basis])
			if (!checkArgs(context, argc))
				break;
			// prevCouponDate writes into context.work the latest coupon date that is not after
			// settlement.
			if (prevCouponDate(context.settlement, context.maturity, context.frequency, context.basis, context.work))
				context.resultCell().set(context.work.serial);
			else
				context.resultCell().set((short)6);
			break;

		case Cumprinc: // CUMPRINC(rate,nper,pv,StartPeriod,EndPeriod,type)
			offset = 1;
			// falls through: Cumprinc sums the principal part instead of the interest part
		case Cumipmt: // CUMIPMT(rate,nper,pv,StartPeriod,EndPeriod,type)
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				double rate = result.number();
				arg = result.next();
				int nper = (int)arg.number();
				arg = arg.next();
				double pv = arg.number();
				arg = arg.next();
				int startPeriod = (int)arg.number();
				arg = arg.next();
				int endPeriod = (int)arg.number();
				arg = arg.next();
				int type = (int)arg.number();
				// The branch rejects a rate, pv or nper that is not positive, a type other than 0
				// or 1, and any period range that does not satisfy 1 <= start <= end <= nper. For
				// example, start 3 with end 2 is rejected.
				if (rate <= 0.0D || pv <= 0.0D || nper <= 0 || type != 0 && type != 1 || context.basis < 0 || context.basis > 4 || startPeriod < 1 || endPeriod < startPeriod || endPeriod > nper) {
					result.set((short)6);
					break;
				}
				// FinancialFunction.payment writes the level payment into result. An error there
				// ends the branch, leaving that error in the cell.
				FinancialFunction.payment(result, rate, nper, pv, null, type == 1);
				if (result.hasError())
					break;
				double pmt = result.number;
				double total = 0.0D;
				// The schedule is simulated from period 1 to endPeriod. d1 is interest on the
				// current balance, d2 = pmt - d1 is the principal part, and pv moves by d2. Only
				// periods from startPeriod onward are summed. With type 1 the first period carries
				// no interest. For example, rate 0.1 and pv 1000 give d1 = -100 in period 1.
				for (int k = 1; k <= endPeriod; k++) {
					double d1 = (type != 1 || k != 1 ? -pv * rate : 0.0D);
					double d2 = pmt - d1;
					pv += d2;
					if (k >= startPeriod) {
						if (offset != 0)
							total += d2;
						else
							total += d1;
					}
				}

				result.set(total);
				break;
			}

		case Disc: // DISC(settlement,maturity,pr,redemption,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int settlementDate = (int)result.number();
				arg = result.next();
				int maturityDate = (int)arg.number();
				arg = arg.next();
				double price = arg.number();
				arg = arg.next();
				double redemption = arg.number();
				int basis = argc != 5 ? 0 : (int)arg.next().number();
				if (context.settlement.decodeSerial(settlementDate, 0) && context.maturity.decodeSerial(maturityDate, 0) && !(price <= 0.0D) && !(redemption <= 0.0D)
					&& basis >= 0 && basis <= 4 && settlementDate < maturityDate) {
					// The discount rate is (redemption - price) / (redemption * years). For
					// example, price 95, redemption 100 and half a year give 0.1.
					result.set((redemption - price) / (redemption * yearFrac(basis, context.settlement, context.maturity, context.work)));
					break;
				}
				result.set((short)6);
				break;
			}

		case Intrate: // INTRATE(settlement,maturity,investment,redemption,[basis])
		case Yielddisc: // YIELDDISC(settlement,maturity,pr,redemption,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int settlementDate = (int)result.number();
				arg = result.next();
				int maturityDate = (int)arg.number();
				arg = arg.next();
				double investment = arg.number();
				arg = arg.next();
				double redemption = arg.number();
				int basis = argc != 5 ? 0 : (int)arg.next().number();
				if (context.settlement.decodeSerial(settlementDate, 0) && context.maturity.decodeSerial(maturityDate, 0) && !(investment <= 0.0D) && !(redemption <= 0.0D)
					&& basis >= 0 && basis <= 4 && settlementDate < maturityDate) {
					// Intrate and Yielddisc share this formula: the gain divided by the amount
					// invested, per year. For example, 95 invested and 100 redeemed over half a
					// year give about 0.1053.
					result.set((redemption - investment) / (investment * yearFrac(basis, context.settlement, context.maturity, context.work)));
					break;
				}
				result.set((short)6);
				break;
			}

		case Duration: // DURATION(settlement,maturity,coupon,yield,Frequency,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int settlementDate = (int)result.number();
				arg = result.next();
				int maturityDate = (int)arg.number();
				arg = arg.next();
				double coupon = arg.number();
				arg = arg.next();
				double yieldRate = arg.number();
				arg = arg.next();
				// frequency and basis are stored in the context because duration and the coupon
				// helpers read them from there.
				context.frequency = (int)arg.number();
				context.basis = argc != 6 ? 0 : (int)arg.next().number();
				if (context.settlement.decodeSerial(settlementDate, 0) && context.maturity.decodeSerial(maturityDate, 0) && !(coupon < 0.0D) && !(yieldRate < 0.0D)
					&& (context.frequency == 1 || context.frequency == 2 || context.frequency == 4) && context.basis >= 0 && context.basis <= 4 && settlementDate < maturityDate) {
					// The result is the duration of a bond with a face value of 100, expressed in
					// years.
					result.set(duration(context, coupon, yieldRate));
					break;
				}
				result.set((short)6);
				break;
			}

		case Effect: // EFFECT(nominal_rate,NPery)
			{
				if (!context.checkArgCount(2))
					break;
				result = context.resultCell();
				double nominalRate = result.number();
				int periods = (int)result.next().number();
				if (nominalRate <= 0.0D || periods < 1) {
					result.set((short)6);
					break;
				}
				// The effective rate is (1 + r / n)^n - 1. For example, r = 0.12 with n = 12 gives
				// about 0.1268.
				result.set(java.lang.Math.pow(1.0D + nominalRate / periods, periods) - 1.0D);
				break;
			}

		case Mduration: // MDURATION(settlement,maturity,coupon,yield,Frequency,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int settlementDate = (int)result.number();
				arg = result.next();
				int maturityDate = (int)arg.number();
				arg = arg.next();
				double coupon = arg.number();
				arg = arg.next();
				double yieldRate = arg.number();
				arg = arg.next();
				context.frequency = (int)arg.number();
				context.basis = argc != 6 ? 0 : (int)arg.next().number();
				if (context.settlement.decodeSerial(settlementDate, 0) && context.maturity.decodeSerial(maturityDate, 0) && !(coupon < 0.0D) && !(yieldRate < 0.0D)
					&& (context.frequency == 1 || context.frequency == 2 || context.frequency == 4) && context.basis >= 0 && context.basis <= 4 && settlementDate < maturityDate) {
					// Modified duration divides the duration by 1 + yield / frequency. For
					// example, duration 5, yield 0.08 and frequency 2 give 5 / 1.04, about 4.81.
					result.set(duration(context, coupon, yieldRate) / (1.0D + yieldRate / context.frequency));
					break;
				}
				result.set((short)6);
				break;
			}

		case Nominal: // NOMINAL(effect_rate,NPery)
			{
				if (!context.checkArgCount(2))
					break;
				result = context.resultCell();
				double effectRate = result.number();
				double periods = result.next().number();
				// A positive periods value that fits in a long is truncated toward zero; for
				// example, 4.7 becomes 4 and 0.5 becomes 0. Values below 1 after this step are
				// rejected.
				if (periods < 9.2233720368547758E+018D && periods > 0.0D)
					periods = (long)periods;
				if (effectRate <= 0.0D || periods < 1.0D) {
					result.set((short)6);
					break;
				}
				// The nominal rate is n * ((1 + e)^(1 / n) - 1), the inverse of Effect. For
				// example, e = 0.1268 with n = 12 gives about 0.12.
				result.set(periods * (java.lang.Math.pow(effectRate + 1.0D, 1.0D / periods) - 1.0D));
				break;
			}

		case Oddfprice: //  ODDFPRICE(settlement,maturity,issue,first_coupon,rate,yield,redemption,Frequency,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int settlementDate = (int)result.number();
				arg = result.next();
				int maturityDate = (int)arg.number();
				arg = arg.next();
				int issueDate = (int)arg.number();
				arg = arg.next();
				int firstCoupon = (int)arg.number();
				arg = arg.next();
				double rate = arg.number();
				arg = arg.next();
				double yieldRate = arg.number();
				arg = arg.next();
				double redemption = arg.number();
				arg = arg.next();
				context.frequency = (int)arg.number();
				context.basis = argc != 9 ? 0 : (int)arg.next().number();
				// prevCoupon holds the issue date and issue holds the first coupon date. The dates
				// must satisfy issue <= settlement < first coupon < maturity.
				if (!(context.settlement.decodeSerial(settlementDate, 0) && context.maturity.decodeSerial(maturityDate, 0) && context.prevCoupon.decodeSerial(issueDate, 0)
					&& context.issue.decodeSerial(firstCoupon, 0) && !(rate < 0.0D) && !(yieldRate < 0.0D) && !(redemption <= 0.0D)
					&& (context.frequency == 1 || context.frequency == 2 || context.frequency == 4) && context.basis >= 0 && context.basis <= 4
					&& issueDate <= settlementDate && settlementDate < firstCoupon && firstCoupon < maturityDate)) {
					result.set((short)6);
					break;
				}
				// setupCoupons in mode 1 fills couponCount, periodOffset and fraction, measured
				// from the first coupon date; priceFromYield in mode 1 then reads them.
				if (!setupCoupons(context, 1)) {
					result.set((short)6);
					break;
				}
				result.set(priceFromYield(context, rate, yieldRate, redemption, 1));
				break;
			}

		case Oddfyield: //  ODDFYIELD(settlement,maturity,issue,first_coupon,rate,price,redemption,Frequency,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int settlementDate = (int)result.number();
				arg = result.next();
				int maturityDate = (int)arg.number();
				arg = arg.next();
				int issueDate = (int)arg.number();
				arg = arg.next();
				int firstCoupon = (int)arg.number();
				arg = arg.next();
				double rate = arg.number();
				arg = arg.next();
				double price = arg.number();
				arg = arg.next();
				double redemption = arg.number();
				arg = arg.next();
				context.frequency = (int)arg.number();
				context.basis = argc != 9 ? 0 : (int)arg.next().number();
				if (!(context.settlement.decodeSerial(settlementDate, 0) && context.maturity.decodeSerial(maturityDate, 0) && context.prevCoupon.decodeSerial(issueDate, 0)
					&& context.issue.decodeSerial(firstCoupon, 0) && !(rate < 0.0D) && !(price <= 0.0D) && !(redemption <= 0.0D)
					&& (context.frequency == 1 || context.frequency == 2 || context.frequency == 4) && context.basis >= 0 && context.basis <= 4
					&& issueDate <= settlementDate && settlementDate < firstCoupon && firstCoupon < maturityDate)) {
					result.set((short)6);
					break;
				}
				// The same mode-1 coupon setup as Oddfprice is used, and the yield is then
				// searched for by repeated calls to the mode-1 price.
				if (!setupCoupons(context, 1)) {
					result.set((short)6);
					break;
				}
				result.set(yieldFromPrice(context, rate, price, redemption, 1));
				break;
			}

		case Oddlprice: // ODDLPRICE(settlement,maturity,last_interest,rate,yield,redemption,Frequency,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int settlementDate = (int)result.number();
				arg = result.next();
				int maturityDate = (int)arg.number();
				arg = arg.next();
				int lastInterest = (int)arg.number();
				arg = arg.next();
				double rate = arg.number();
				arg = arg.next();
				double yieldRate = arg.number();
				arg = arg.next();
				double redemption = arg.number();
				arg = arg.next();
				context.frequency = (int)arg.number();
				context.basis = argc != 8 ? 0 : (int)arg.next().number();
				// context.issue holds the last interest date, which oddLastValue walks forward
				// from to maturity. The dates must satisfy last interest <= settlement < maturity.
				if (!(context.settlement.decodeSerial(settlementDate, 0) && context.maturity.decodeSerial(maturityDate, 0) && context.issue.decodeSerial(lastInterest, 0)
					&& !(rate < 0.0D) && !(yieldRate < 0.0D) && !(redemption <= 0.0D) && (context.frequency == 1 || context.frequency == 2 || context.frequency == 4)
					&& context.basis >= 0 && context.basis <= 4 && lastInterest <= settlementDate && settlementDate < maturityDate)) {
					result.set((short)6);
					break;
				}
				// Mode 0 returns a price from the given yield.
				result.set(oddLastValue(context, 0, redemption, rate, yieldRate));
				break;
			}

		case Oddlyield: // ODDLYIELD(settlement,maturity,last_interest,rate,price,redemption,Frequency,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int settlementDate = (int)result.number();
				arg = result.next();
				int maturityDate = (int)arg.number();
				arg = arg.next();
				int lastInterest = (int)arg.number();
				arg = arg.next();
				double rate = arg.number();
				arg = arg.next();
				double price = arg.number();
				arg = arg.next();
				double redemption = arg.number();
				arg = arg.next();
				context.frequency = (int)arg.number();
				context.basis = argc != 8 ? 0 : (int)arg.next().number();
				if (!(context.settlement.decodeSerial(settlementDate, 0) && context.maturity.decodeSerial(maturityDate, 0) && context.issue.decodeSerial(lastInterest, 0)
					&& !(rate < 0.0D) && !(price <= 0.0D) && !(redemption <= 0.0D) && (context.frequency == 1 || context.frequency == 2 || context.frequency == 4)
					&& context.basis >= 0 && context.basis <= 4 && lastInterest <= settlementDate && settlementDate < maturityDate)) {
					result.set((short)6);
					break;
				}
				// Mode 1 solves the same relation for the yield in closed form, so no iteration is
				// needed here.
				result.set(oddLastValue(context, 1, redemption, rate, price));
				break;
			}

		case Price: // PRICE(settlement,maturity,rate,yield,redemption,Frequency,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int settlementDate = (int)result.number();
				arg = result.next();
				int maturityDate = (int)arg.number();
				arg = arg.next();
				double rate = arg.number();
				arg = arg.next();
				double yieldRate = arg.number();
				arg = arg.next();
				double redemption = arg.number();
				arg = arg.next();
				context.frequency = (int)arg.number();
				context.basis = argc != 7 ? 0 : (int)arg.next().number();
				if (context.settlement.decodeSerial(settlementDate, 0) && context.maturity.decodeSerial(maturityDate, 0) && !(rate < 0.0D) && !(yieldRate < 0.0D)
					&& !(redemption <= 0.0D) && (context.frequency == 1 || context.frequency == 2 || context.frequency == 4) && context.basis >= 0
					&& context.basis <= 4 && settlementDate < maturityDate) {
					// setupCoupons in mode 0 fills couponCount, fraction and accrued for the
					// coupon period that contains settlement.
					if (!setupCoupons(context, 0)) {
						result.set((short)6);
						break;
					}
					result.set(priceFromYield(context, rate, yieldRate, redemption, 0));
					break;
				}
				result.set((short)6);
				break;
			}

		case Pricedisc: // PRICEDISC(settlement,maturity,discount,redemption,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int settlementDate = (int)result.number();
				arg = result.next();
				int maturityDate = (int)arg.number();
				arg = arg.next();
				double discount = arg.number();
				arg = arg.next();
				double redemption = arg.number();
				int basis = argc != 5 ? 0 : (int)arg.next().number();
				if (context.settlement.decodeSerial(settlementDate, 0) && context.maturity.decodeSerial(maturityDate, 0) && !(discount <= 0.0D) && !(redemption <= 0.0D)
					&& basis >= 0 && basis <= 4 && settlementDate < maturityDate) {
					// The price is redemption minus the discount over the period. For example,
					// redemption 100, discount 0.1 and half a year give 95.
					result.set(redemption - discount * redemption * yearFrac(basis, context.settlement, context.maturity, context.work));
					break;
				}
				result.set((short)6);
				break;
			}

		case Pricemat: // PRICEMAT(settlement,maturity,issue,rate,yield,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int settlementDate = (int)result.number();
				arg = result.next();
				int maturityDate = (int)arg.number();
				arg = arg.next();
				int issueDate = (int)arg.number();
				arg = arg.next();
				double rate = arg.number();
				arg = arg.next();
				double yieldRate = arg.number();
				int basis = argc != 6 ? 0 : (int)arg.next().number();
				if (context.settlement.decodeSerial(settlementDate, 0) && context.maturity.decodeSerial(maturityDate, 0) && context.prevCoupon.decodeSerial(issueDate, 0)
					&& !(rate < 0.0D) && !(yieldRate < 0.0D) && basis >= 0 && basis <= 4 && settlementDate < maturityDate) {
					// The value is that of a security paying all interest at maturity: 100 plus
					// interest from issue (held in prevCoupon) to maturity, discounted at the
					// yield over settlement to maturity, minus interest accrued from issue to
					// settlement.
					double settlementToMaturity = yearFrac(basis, context.settlement, context.maturity, context.work);
					result.set((100.0D + yearFrac(basis, context.prevCoupon, context.maturity, context.work) * rate * 100.0D) / (1.0D + settlementToMaturity * yieldRate)
						- yearFrac(basis, context.prevCoupon, context.settlement, context.work) * rate * 100.0D);
					break;
				}
				result.set((short)6);
				break;
			}

		case Received: // RECEIVED(settlement,maturity,investment,discount,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int settlementDate = (int)result.number();
				arg = result.next();
				int maturityDate = (int)arg.number();
				arg = arg.next();
				double investment = arg.number();
				arg = arg.next();
				double discount = arg.number();
				int basis = argc != 5 ? 0 : (int)arg.next().number();
				if (!(context.settlement.decodeSerial(settlementDate, 0) && context.maturity.decodeSerial(maturityDate, 0) && !(investment <= 0.0D) && !(discount <= 0.0D)
					&& basis >= 0 && basis <= 4 && settlementDate < maturityDate))
					result.set((short)6);
				else
					result.set(investment / (1.0D - discount * yearFrac(basis, context.settlement, context.maturity, context.work)));
				break;
			}

		case Tbillyield: // TBILLYIELD(settlement,maturity,price)
			// validateDates stores the third argument, here the price, in context.discount. It
			// also requires that the bill lasts at most one year under basis 1.
			if (validateDates(context, context.settlement, context.maturity, context.work)) {
				// The yield is (100 - price) / price * 360 / days. For example, price 98 over 90
				// days gives 2 / 98 * 4, about 0.0816.
				double yieldDays = ((100D - context.discount) / context.discount) * (360D / (context.maturity.serial - context.settlement.serial));
				context.resultCell().set(yieldDays);
			}
			break;

		case Tbilleq: // TBILLEQ(settlement,maturity,discount)
			if (validateDates(context, context.settlement, context.maturity, context.work))
				context.resultCell().set((365D * context.discount) / (360D - (context.discount * (context.maturity.serial - context.settlement.serial))));
			break;

		case Tbillprice: // TBILLPRICE(settlement,maturity,discount)
			if (validateDates(context, context.settlement, context.maturity, context.work))
				context.resultCell().set(100D * (1.0D - (context.discount * (context.maturity.serial - context.settlement.serial)) / 360D));
			break;

		case Yield: // YIELD(settlement,maturity,rate,price,redemption,Frequency,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int settlementDate = (int)result.number();
				arg = result.next();
				int maturityDate = (int)arg.number();
				arg = arg.next();
				double rate = arg.number();
				arg = arg.next();
				double price = arg.number();
				arg = arg.next();
				double redemption = arg.number();
				arg = arg.next();
				context.frequency = (int)arg.number();
				context.basis = argc != 7 ? 0 : (int)arg.next().number();
				if (context.settlement.decodeSerial(settlementDate, 0) && context.maturity.decodeSerial(maturityDate, 0) && !(rate < 0.0D) && !(price <= 0.0D)
					&& !(redemption <= 0.0D) && (context.frequency == 1 || context.frequency == 2 || context.frequency == 4) && context.basis >= 0
					&& context.basis <= 4 && settlementDate < maturityDate) {
					// Coupon setup in mode 0 must succeed before yieldFromPrice, because every
					// price it tries reads couponCount, fraction and accrued.
					if (!setupCoupons(context, 0)) {
						result.set((short)6);
						break;
					}
					result.set(yieldFromPrice(context, rate, price, redemption, 0));
					break;
				}
				result.set((short)6);
				break;
			}

		case Yieldmat: // YIELDMAT(settlement,maturity,issue,rate,price,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int settlementDate = (int)result.number();
				arg = result.next();
				int maturityDate = (int)arg.number();
				arg = arg.next();
				int issueDate = (int)arg.number();
				arg = arg.next();
				double rate = arg.number();
				arg = arg.next();
				double price = arg.number();
				int basis = argc != 6 ? 0 : (int)arg.next().number();
				if (context.settlement.decodeSerial(settlementDate, 0) && context.maturity.decodeSerial(maturityDate, 0) && context.prevCoupon.decodeSerial(issueDate, 0)
					&& !(rate < 0.0D) && !(price <= 0.0D) && basis >= 0 && basis <= 4 && issueDate < settlementDate && settlementDate < maturityDate) {
					// Both year fractions are measured from the issue date held in prevCoupon.
					// Their difference is the settlement-to-maturity span used to annualize the
					// return, which compares the value at maturity with the price plus accrued
					// interest.
					double issueToMaturity = yearFrac(basis, context.prevCoupon, context.maturity, context.work);
					double issueToSettlement = yearFrac(basis, context.prevCoupon, context.settlement, context.work);
					result.set(1.0D / (issueToMaturity - issueToSettlement)
						* ((100.0D + issueToMaturity * rate * 100.0D) / (price + issueToSettlement * rate * 100.0D) - 1.0D));
					break;
				}
				result.set((short)6);
				break;
			}

		case Edate: // EDATE(start_date, months)
			// validateDate leaves the date shifted by the month count in context.work, or sets
			// error code 6 itself.
			if (validateDate(context, context.work))
				context.resultCell().set(context.work.serial);
			break;

		case Eomonth: // EOMONTH(start_date, months)
			if (validateDate(context, context.work)) {
				// The shifted date is moved to the last day of its month. For example, a shift
				// landing in February of a leap year gives the 29th.
				context.work.day = JapaneseDate.daysInMonth(context.work.month, context.work.year);
				context.work.recomputeSerial();
				context.resultCell().set(context.work.serial);
			}
			break;

		case Yearfrac: // YEARFRAC(start_date,end_date,[basis])
			{
				if (!context.checkArgCount(argc))
					break;
				result = context.resultCell();
				int startDate = (int)result.number();
				arg = result.next();
				int endDate = (int)arg.number();
				int basis = argc != 3 ? 0 : (int)arg.next().number();
				// The start date goes into prevCoupon and the end date into settlement.
				if (context.prevCoupon.decodeSerial(startDate, 0) && context.settlement.decodeSerial(endDate, 0) && basis >= 0 && basis <= 4) {
					// When start is not before end, the two context references are swapped so that
					// yearFrac receives the earlier date first. The swap persists in the context.
					if (startDate >= endDate) {
						JapaneseDate swap = context.prevCoupon;
						context.prevCoupon = context.settlement;
						context.settlement = swap;
					}
					result.set(yearFrac(basis, context.prevCoupon, context.settlement, context.work));
					break;
				}
				result.set((short)6);
				break;
			}

		default:
			break;
		}
	}

	/**
	 * Shared checks for the coupon functions. The method decodes settlement and maturity into the
	 * context, stores frequency, and stores basis, which defaults to 0 unless there are 4
	 * arguments. It requires 1 <= settlement < maturity. On bad input it sets error code 6 and
	 * returns false. If the argument-count check fails it returns false without setting anything.
	 */
	private boolean checkArgs(EvalContext context, int argc) {
		if (context.checkArgCount(argc)) {
			Cell result = context.resultCell();
			int i = (int)result.number();
			Cell arg = result.next();
			int j = (int)arg.number();
			arg = arg.next();
			context.frequency = (int)arg.number();
			context.basis = argc != 4 ? 0 : (int)arg.next().number();
			if (context.settlement.decodeSerial(i, 0) && context.maturity.decodeSerial(j, 0) && (context.frequency == 1 || context.frequency == 2
				|| context.frequency == 4) && context.basis >= 0 && context.basis <= 4 && i < j && i >= 1)
				return true;
			result.set((short)6);
		}
		return false;
	}

	/**
	 * Returns the days from the previous coupon date to settlement, with prevCouponDate leaving
	 * that coupon date in work. Bases 0 and 4 count with countDays360, passing true for basis 4;
	 * basis 0 adds one day for an annual bond maturing at the end of February when settlement
	 * falls on the 31st, and a negative count becomes 0. All other bases use the actual difference
	 * between serials.
	 */
	private static double couponDaysBefore(JapaneseDate settlement, JapaneseDate maturity, int frequency, int basis, JapaneseDate work) {
		double result;

		prevCouponDate(settlement, maturity, frequency, basis, work);
		switch (basis) {
		case 0:
		case 4:
			short settlementDay = settlement.day;
			result = FinancialFunction.countDays360(work, settlement, basis == 4);
			if (basis == 0 && frequency == 1 && maturity.month == 2 && maturity.day >= 28 && settlementDay == 31)
				result++;
			if (result < 0.0D)
				result = 0.0D;
			break;

		default:
			result = settlement.serial - work.serial;
			break;
		}
		return result;
	}

	/**
	 * Returns the length of the coupon period containing settlement: 360 / frequency for bases 0,
	 * 2 and 4, 365 / frequency for basis 3, and for basis 1 the actual days between the previous
	 * and next coupon dates. For example, frequency 2 gives 180 under basis 0 and 182.5 under
	 * basis 3. work is overwritten.
	 */
	private static double couponDaysInPeriod(JapaneseDate settlement, JapaneseDate maturity, int frequency, int basis, JapaneseDate work) {
		double result = 360D / (double)frequency;
		if (basis == 1) {
			nextCouponDate(settlement, maturity, frequency, basis, work);
			double next = work.serial;
			prevCouponDate(settlement, maturity, frequency, basis, work);
			result = next - work.serial;
		} else
		if (basis == 3)
			result = 365D / (double)frequency;
		return result;
	}

	/**
	 * Returns the days from settlement to the next coupon date. For bases 0 and 4 it is the period
	 * length minus the days before, so the two parts add up to the 30/360 period. For example,
	 * basis 0, frequency 2 and 60 days before give 120. Other bases take the actual serial
	 * difference to the next coupon date.
	 */
	private static double couponDaysAfter(JapaneseDate settlement, JapaneseDate maturity, int frequency, int basis, JapaneseDate work) {
		double result;
		if (basis == 0 || basis == 4) {
			double d = couponDaysBefore(settlement, maturity, frequency, basis, work);
			result = couponDaysInPeriod(settlement, maturity, frequency, basis, work) - d;
		} else {
			nextCouponDate(settlement, maturity, frequency, basis, work);
			result = work.serial - settlement.serial;
		}
		return result;
	}

	/**
	 * Finds the previous coupon date in work, then steps it forward 12 / frequency months,
	 * wrapping past December into the next year. The day follows the maturity day and is moved to
	 * the month's last day when maturity falls on its own month end or when the day does not
	 * exist. Returns false when any date cannot be rebuilt.
	 */
	private static boolean nextCouponDate(JapaneseDate settlement, JapaneseDate maturity, int frequency, int basis, JapaneseDate work) {
		if (!prevCouponDate(settlement, maturity, frequency, basis, work))
			return false;
		work.month = (short)(work.month + (12 / frequency));
		if (work.month > 12) {
			work.year++;
			work.month = (short)(work.month - 12);
		}
		if (!work.recomputeSerial())
			return false;
		JapaneseDate.daysInMonth(work.month, work.year);
		work.day = maturity.day;
		short maturityMonthDays = JapaneseDate.daysInMonth(maturity.month, maturity.year);
		short monthDays = JapaneseDate.daysInMonth(work.month, work.year);
		// For example, a maturity on the 31st stepped into September gives the 30th, and a
		// maturity on 30 April stepped into October gives the 31st.
		if (maturity.day == maturityMonthDays || work.day > monthDays)
			work.day = monthDays;
		if (work.day > monthDays)
			work.day = monthDays;
		return work.recomputeSerial();
	}

	/**
	 * Counts whole coupon periods from the previous coupon date (left in work) to maturity, as
	 * whole months times frequency over 12 with integer division. For example, 18 months at
	 * frequency 2 gives 3.
	 */
	static double couponNumber(JapaneseDate settlement, JapaneseDate maturity, int frequency, int basis, JapaneseDate work) {
		prevCouponDate(settlement, maturity, frequency, basis, work);
		return (((maturity.year - work.year) * 12 + (maturity.month - work.month)) * frequency) / 12;
	}

	/**
	 * Writes to work the latest coupon date that is not after settlement, where coupon dates are
	 * the maturity month and day stepped back by 12 / frequency months. It starts from the
	 * maturity month and day in settlement's year, moves back a year if that date is after
	 * settlement, then jumps forward by whole periods toward settlement. The loop then steps back
	 * one period at a time while the candidate is still after settlement. Returns false when a
	 * date cannot be rebuilt.
	 */
	private static boolean prevCouponDate(JapaneseDate settlement, JapaneseDate maturity, int frequency, int basis, JapaneseDate work) {
		work.year = settlement.year;
		work.month = maturity.month;
		work.day = maturity.day;
		if (!work.recomputeSerial())
			return false;
		if (work.serial > settlement.serial)
			work.year--;
		// k1 is the number of months from the candidate up to settlement, and l1 is the number of
		// whole periods that fit. For example, 7 months at frequency 2 gives 1 period, which moves
		// the candidate 6 months forward.
		int k1 = settlement.month - work.month;
		k1 += 12 * (settlement.year - work.year);
		int l1 = (k1 * frequency) / 12;
		work.month = (short)(work.month + (l1 * 12) / frequency);
		if (work.month > 12) {
			work.year++;
			work.month = (short)(work.month - 12);
		}
		if (!work.recomputeSerial())
			return false;
		short maturityMonthDays = JapaneseDate.daysInMonth(maturity.month, maturity.year);
		while (true) {
			short monthDays = JapaneseDate.daysInMonth(work.month, work.year);
			// The day follows maturity and is pinned to the month's last day when maturity is on
			// its own month end or the day does not exist in this month.
			if (maturity.day == maturityMonthDays || work.day > monthDays)
				work.day = monthDays;
			// A candidate in settlement's month on a later day is stepped back one period before
			// its serial is built, and its day is reset from maturity.
			if (settlement.month == work.month && settlement.year == work.year && settlement.day < work.day) {
				work.month = (short)(work.month - (12 / frequency));
				if (work.month < 1) {
					work.year--;
					work.month = (short)(work.month + 12);
				}
				work.day = maturity.day;
				continue;
			}
			if (work.day > monthDays)
				work.day = monthDays;
			if (!work.recomputeSerial())
				return false;
			// The first candidate that is not after settlement is the answer.
			if (!(work.serial > settlement.serial))
				return work.recomputeSerial();
			// The candidate is still after settlement, so it moves back one period, wrapping the
			// month below 1 into the previous year.
			work.month = (short)(work.month - (12 / frequency));
			if (work.month <= 0) {
				work.year--;
				work.month = (short)(work.month + 12);
			}
			work.day = maturity.day;
			if (!work.recomputeSerial())
				return false;
		}
	}

	/**
	 * Returns the fraction of a year between two dates. Basis 1 is actual/actual, 2 is actual/360,
	 * 3 is actual/365, 4 uses countDays360 with true, and 0 or any other value uses countDays360
	 * with false. If start is after end, the two dates are exchanged in place by re-decoding their
	 * serials, so the caller's date objects are modified.
	 */
	static double yearFrac(int basis, JapaneseDate start, JapaneseDate end, JapaneseDate work) {
		if (start.serial > end.serial) {
			double d = start.serial;
			start.decodeSerial(end.serial, 0);
			end.decodeSerial(d, 0);
		}
		double result;
		switch (basis) {
		case 1:
			double d3 = 365D;
			double d1 = end.serial - start.serial;
			// Under basis 1, dates within one calendar year are divided by that year's length, 365
			// or 366.
			if (start.year == end.year) {
				d3 = JapaneseDate.isLeapYear(start.year) ? 366D : 365D;
			} else
			if (start.year + 1 == end.year) {
				// When the start year is a leap year, a span up to 365 days, or exactly 366 days
				// ending before March, is divided by 366 if it starts before March and by 365
				// otherwise. Longer spans are divided by 365.5.
				if (JapaneseDate.isLeapYear(start.year)) {
					if (!(d1 <= 365D) && (d1 != 366D || end.month >= 3))
						d3 = 365.5D;
					else
						d3 = start.month < 3 ? 366D : 365D;
				} else
				if (JapaneseDate.isLeapYear(end.year)) {
					if (!(d1 <= 365D) && (d1 != 366D || start.month < 3))
						d3 = 365.5D;
					else
						d3 = end.month <= 2 && (end.month != 2 || end.day != 29) ? 365D : 366D;
				}
			} else {
				// Spans over more than two calendar years are divided by 365 plus the share of
				// leap years among all the years touched. For example, three years containing one
				// leap year give 365 + 1/3.
				double leapYears = 0.0D;
				double years = 0.0D;
				for (int year = start.year; year <= end.year; year++) {
					years++;
					if (JapaneseDate.isLeapYear(year))
						leapYears++;
				}

				d3 = 365D + leapYears / years;
			}
			result = d1 / d3;
			break;

		case 2:
			// The int casts drop any fractional part of the serials before the day difference is
			// taken.
			result = ((int)end.serial - (int)start.serial) / 360D;
			break;

		case 3:
			result = ((int)end.serial - (int)start.serial) / 365D;
			break;

		case 4:
			result = FinancialFunction.countDays360(start, end, true) / 360D;
			break;

		default:
			result = FinancialFunction.countDays360(start, end, false) / 360D;
			break;
		}
		return result;
	}

	/*
	 * Shifts the date serial in the first argument by the number of months
	 * in the second argument and leaves the new date in date.
	 * Reports #NUM! when the result leaves the supported range.
	 */

	private static boolean validateDate(EvalContext context, JapaneseDate date) {
		if (context.checkArgCount(2)) {
			Cell cell = context.resultCell();
			int days = (int)cell.number();
			int months = (int)cell.next().number();
			if (date.decodeSerial(days, 0)) {
				if (date.day == 0) { // day 0 means the last day of the previous month
					date.month--;
					if (date.month <= 0) {
						date.month += 12;
						date.year--;
					}
					date.day = JapaneseDate.daysInMonth(date.month, date.year);
				}
				// i is the target month counted from January of the current year. For example,
				// month 11 plus 3 gives 14, which becomes month 2 of the following year.
				int i = date.month + months;
				if (i <= 0) {
					// too far into the past
					if (-i >= (date.year - 1900) * 12 + date.month) {
						cell.set((short)6);
						return false;
					}

					date.month = (short)i;
				}
				if (i > 0) {
					int k1 = date.year + (i - 1) / 12;
					date.month = (short)((i - 1) % 12 + 1);
					// A target year past 9999 sets error code 6.
					if (k1 > 9999) {
						cell.set((short)6);
						return false;
					}
					date.year = (short)k1;
				}
				while (date.month < 1) {
					date.year--;
					date.month += 12;
				}
				// The day is clamped to the new month's length. For example, the 31st shifted into
				// April becomes the 30th.
				short highestDay = JapaneseDate.daysInMonth(date.month, date.year);
				if (date.day > highestDay)
					date.day = highestDay;
				if (date.recomputeSerial())
					return true;
			}
			cell.set((short)6);
		}
		return false;
	}

	/**
	 * Returns the average time of the cash flows of a face value of 100, weighted by their present
	 * values. Each flow is discounted at yield / frequency per period, and the weighted time in
	 * periods is divided by the total value and then by frequency to give years. Reads frequency,
	 * basis, settlement and maturity from the context.
	 */
	private double duration(EvalContext context, double coupon, double yieldRate) {

		int periods = (int)couponNumber(context.settlement, context.maturity, context.frequency, context.basis, context.work);
		// d3 is the fraction of a period until the next coupon, so coupon j arrives at j + d3
		// periods. For example, periods 2 and d3 0.5 put the flows at 0.5 and 1.5.
		double d3 = couponDaysAfter(context.settlement, context.maturity, context.frequency, context.basis, context.work) / couponDaysInPeriod(context.settlement,
			context.maturity, context.frequency, context.basis, context.work);
		// Both sums start with the redemption of 100 at the time of the last coupon, periods - 1 +
		// d3.
		double d5 = 100D / Math.pow(1.0D + yieldRate / (double)context.frequency, (double)(periods - 1) + d3);
		double d4 = d5 * ((double)(periods - 1) + d3);
		for (int j1 = 0; j1 < periods; j1++) {
			double d1 = (double)j1 + d3;
			double d2 = (100D * coupon) / ((double)context.frequency * Math.pow(1.0D + yieldRate / (double)context.frequency, d1));
			d5 += d2;
			d4 += d2 * d1;
		}

		return d4 / d5 / (double)context.frequency;
	}

	/**
	 * Walks coupon periods from the one containing the last interest date (held in context.issue)
	 * up to maturity, with tempA and tempB as each period's start and end. It sums period
	 * fractions into three totals: g covers last interest to maturity, dc3 the part before
	 * settlement, and dc1 the part after settlement. Mode 0 turns these into a price from a yield,
	 * and mode 1 into a yield from a price, with coupons based on 100.
	 */
	private double oddLastValue(EvalContext context, int mode, double redemption, double rate, double yieldOrPrice) {
		double g = 0.0D;
		double dc3 = 0.0D;
		double dc1 = 0.0D;
		prevCouponDate(context.issue, context.maturity, context.frequency, context.basis, context.tempA);
		for (int i1 = 0; context.tempA.serial < context.maturity.serial; i1++) {
			nextCouponDate(context.tempA, context.maturity, context.frequency, context.basis, context.tempB);
			double d1 = couponDaysInPeriod(context.tempA, context.maturity, context.frequency, context.basis, context.work);
			double ndc;
			// In the first period only the days after the last interest date count. The period is
			// split at settlement when settlement falls inside it; otherwise it goes entirely to
			// dc3.
			if (i1 == 0) {
				ndc = couponDaysAfter(context.issue, context.maturity, context.frequency, context.basis, context.work);
				g += ndc / d1;
				if (context.settlement.serial > context.tempB.serial) {
					dc3 += ndc / d1;
				} else {
					double d2 = couponDaysAfter(context.settlement, context.maturity, context.frequency, context.basis, context.work);
					dc3 += (ndc - d2) / d1;
					dc1 += d2 / d1;
				}
			} else {
				ndc = couponDaysAfter(context.tempA, context.maturity, context.frequency, context.basis, context.work);
				g += ndc / d1;
				// Each later period goes wholly to dc3 when it ends before settlement, wholly to
				// dc1 when it starts on or after settlement, and is split at settlement otherwise.
				if (context.settlement.serial > context.tempB.serial) {
					dc3 += ndc / d1;
				} else
				if (context.settlement.serial <= context.tempA.serial)
					dc1 += ndc / d1;
				else {
					double d3 = couponDaysAfter(context.settlement, context.maturity, context.frequency, context.basis, context.work);
					dc3 += (ndc - d3) / d1;
					dc1 += d3 / d1;
				}
			}
			// The swap makes the just-found next coupon date the start of the following period
			// without allocating a new date.
			JapaneseDate swap = context.tempA;
			context.tempA = context.tempB;
			context.tempB = swap;
		}
		double d4;
		if (mode == 0)
			d4 = (redemption + ((g * 100D * rate) / (double)context.frequency)) / (1.0D + ((dc1 * yieldOrPrice) / (double)context.frequency)) -
				((dc3 * 100D * rate) / (double)context.frequency);
		else
			d4 = (redemption + ((g * 100D * rate) / (double)context.frequency) - (yieldOrPrice + ((dc3 * 100D * rate) / (double)context.frequency))) /
				(yieldOrPrice + ((dc3 * 100D * rate) / (double)context.frequency)) * ((double)context.frequency / dc1);
		return d4;
	}

	/**
	 * Prepares the fields that priceFromYield reads. Mode 0 puts the previous coupon date in
	 * prevCoupon and sets couponCount to the coupons left until maturity. fraction is the days to
	 * the next coupon over the period length, and accrued is the days since the last coupon over
	 * the period length; for example, 90 of 180 days gives 0.5. Returns false when a coupon date
	 * cannot be built.
	 */
	private boolean setupCoupons(EvalContext context, int mode) {
		if (mode == 0) {
			if (!prevCouponDate(context.settlement, context.maturity, context.frequency, context.basis, context.prevCoupon))
				return false;
			int months = 12 * (context.maturity.year - context.prevCoupon.year) + (context.maturity.month - context.prevCoupon.month);
			context.couponCount = (months * context.frequency) / 12;
			double dc5 = couponDaysInPeriod(context.settlement, context.maturity, context.frequency, context.basis, context.work);
			context.fraction = couponDaysAfter(context.settlement, context.maturity, context.frequency, context.basis, context.work) / dc5;
			context.accrued = couponDaysBefore(context.settlement, context.maturity, context.frequency, context.basis, context.work) / dc5;
		} else {
			// Mode 1 counts coupons from the first coupon date in context.issue and adds one.
			context.couponCount = (int)couponNumber(context.issue, context.maturity, context.frequency, context.basis, context.tempA) + 1;
			if (!nextCouponDate(context.settlement, context.maturity, context.frequency, context.basis, context.tempB))
				return false;
			// periodOffset is the count taken from the coupon date after settlement minus
			// couponCount. It is zero when both counts agree and shifts every discounting time in
			// mode 1 otherwise.
			context.periodOffset = ((int)couponNumber(context.tempB, context.maturity, context.frequency, context.basis, context.tempA) + 1) - context.couponCount;
			context.fraction = couponDaysAfter(context.settlement, context.maturity, context.frequency, context.basis, context.work)
				/ couponDaysInPeriod(context.settlement, context.maturity, context.frequency, context.basis, context.work);
		}
		return true;
	}

	// Solves priceFromYield(rate) == price for the yield by secant steps within a bracket.
	private double yieldFromPrice(EvalContext context, double rate, double price, double redemption, int mode) {
		// The search bracket starts at yields 0 and 0.1, and the price at yield 0 is kept so that
		// a non-positive guess can return to it.
		double zeroPrice = priceFromYield(context, rate, 0.0D, redemption, mode);
		double lowRate = 0.0D;
		double lowPrice = zeroPrice;
		double highRate = 0.1D;
		double highPrice = priceFromYield(context, rate, 0.1D, redemption, mode);
		double yieldRate = 0.0D;
		int iterations = 100;
		while (iterations-- > 0) {
			// Each step interpolates linearly between the bracket ends to guess the yield whose
			// price matches.
			yieldRate = lowRate + (price - lowPrice) / (highPrice - lowPrice) * (highRate - lowRate);
			// A guess beyond the high end extends the bracket upward, and the old high end becomes
			// the low end.
			if (yieldRate > highRate) {
				lowPrice = highPrice;
				lowRate = highRate;
				highRate = yieldRate;
				highPrice = priceFromYield(context, rate, yieldRate, redemption, mode);
			} else
			if (yieldRate > lowRate + 0.8D * (highRate - lowRate)) {
				lowRate = yieldRate;
				lowPrice = priceFromYield(context, rate, yieldRate, redemption, mode);
			} else
			if (yieldRate > lowRate) {
				highRate = yieldRate;
				highPrice = priceFromYield(context, rate, yieldRate, redemption, mode);
			} else {
				highPrice = lowPrice;
				highRate = lowRate;
				if (yieldRate <= 0.0D) {
					yieldRate = 0.0D;
					lowRate = 0.0D;
					lowPrice = zeroPrice;
				} else {
					lowRate = yieldRate;
					lowPrice = priceFromYield(context, rate, yieldRate, redemption, mode);
				}
			}
			// The loop stops when the bracket prices agree within 1e-14 of lowPrice or after 100
			// steps. A NaN difference also stops it, because the comparison then fails.
			if (!(java.lang.Math.abs(lowPrice - highPrice) >= 1e-14D * lowPrice))
				break;
		}
		return yieldRate;
	}

	/**
	 * Discounts coupons of 100 * rate / frequency and the redemption at yield / frequency per
	 * period. In mode 0, coupon n arrives at n + fraction periods, the redemption arrives with the
	 * last coupon, and accrued interest of 100 * a * accrued is subtracted. Mode 1 shifts every
	 * time by periodOffset and subtracts no accrued interest.
	 */
	private double priceFromYield(EvalContext context, double rate, double yieldRate, double redemption, int mode) {
		double result = 0.0D;
		double a = rate / (double)context.frequency;
		double b = yieldRate / (double)context.frequency;
		if (mode == 0) {
			// For example, couponCount 2 and fraction 0.5 place the coupons at 0.5 and 1.5
			// periods.
			for (int n = 0; n < context.couponCount; n++)
				result += (100D * a) / Math.pow(1.0D + b, (double)n + context.fraction);

			result += redemption / Math.pow(1.0D + b, (double)(context.couponCount - 1) + context.fraction) - ((100D * a) * context.accrued);
		} else {
			for (int n0 = 1; n0 <= context.couponCount; n0++)
				result += (100D * a) / Math.pow(1.0D + b, (double)(n0 - 1 + context.periodOffset) + context.fraction);

			result += redemption / Math.pow(1.0D + b, (double)(context.couponCount - 1 + context.periodOffset) + context.fraction);
		}
		return result;
	}

	/**
	 * Shared checks for the bill functions. The method decodes the dates into date1 and date2 and
	 * stores the third argument in context.discount. It requires a positive third argument, start
	 * <= end, and a basis-1 year fraction of at most 1; because the conditions short-circuit,
	 * yearFrac sees the dates in order. On failure it sets error code 6.
	 */
	private boolean validateDates(EvalContext context, JapaneseDate date1, JapaneseDate date2, JapaneseDate date3) {
		if (context.checkArgCount(3)) {
			Cell result = context.resultCell();
			int start = (int)result.number();
			Cell arg = result.next();
			int end = (int)arg.number();
			context.discount = arg.next().number();
			if (date1.decodeSerial(start, 0) && date2.decodeSerial(end, 0) && context.discount > 0.0D && start <= end
				&& yearFrac(1, date1, date2, date3) <= 1.0D)
				return true;
			result.set((short)6);
		}
		return false;
	}

	/**
	 * Set by the constructor, and selects the branch that evaluate runs.
	 */
	byte opcode;
	/**
	 * Opcode constants for the 35 functions. Each one is passed once to the constructor and
	 * appears once as a case label in evaluate.
	 */
	private static final byte Accrint = 0;
	private static final byte Accrintm = 1;
	private static final byte Amordegrc = 2;
	private static final byte Amorlinc = 3;
	private static final byte Coupdaybs = 4;
	private static final byte Coupdays = 5;
	private static final byte Coupdaysnc = 6;
	private static final byte Coupncd = 7;
	private static final byte Coupnum = 8;
	private static final byte Couppcd = 9;
	private static final byte Cumipmt = 10;
	private static final byte Cumprinc = 11;
	private static final byte Disc = 12;
	private static final byte Duration = 13;
	private static final byte Effect = 14;
	private static final byte Intrate = 15;
	private static final byte Mduration = 16;
	private static final byte Nominal = 17;
	private static final byte Oddfprice = 18;
	private static final byte Oddfyield = 19;
	private static final byte Oddlprice = 20;
	private static final byte Oddlyield = 21;
	private static final byte Price = 22;
	private static final byte Pricedisc = 23;
	private static final byte Pricemat = 24;
	private static final byte Received = 25;
	private static final byte Tbilleq = 26;
	private static final byte Tbillprice = 27;
	private static final byte Tbillyield = 28;
	private static final byte Yield = 29;
	private static final byte Yielddisc = 30;
	private static final byte Yieldmat = 31;
	private static final byte Edate = 32;
	private static final byte Eomonth = 33;
	private static final byte Yearfrac = 34;
}
