/*
 * Static defaults read from build resources and from the package name: the available and default
 * card reader types, ECR and cash switches, fixed UI choices, the VAT rate and the OFD status. It
 * also holds the rule that decides whether a payment prints a receipt. Each call reads the
 * resources again; nothing is cached.
 */
package ru.drarelor.merchant;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import java.util.ArrayList;
import java.util.StringTokenizer;

import ru.drarelor.merchant.business.domain.Def;
import ru.drarelor.merchant.business.domain.DoOption;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.business.domain.Requirement;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.bg.ofd.OFDStatus;

public class DefaultValue {
		
	/**
	 * The available_readers resource is either "all" or a list of numeric reader ids separated by
	 * commas. Tokens that are not integers, including ones with spaces such as " 2", are logged
	 * and skipped. Ids for which ReaderType.valueOf returns null are dropped, so "1,x" gives at
	 * most the type for id 1. The result may be empty but is never null.
	 */
	public static ReaderType[] getReaderTypes(Context context) {
		ReaderType[] reader_types=null;
		String config = context.getString(R.string.settings_available_readers);
		
		if ("all".equals(config)) {
			reader_types=ReaderType.values();
		} else {
			StringTokenizer st = new StringTokenizer(config, ",");
			ArrayList<ReaderType> tmp=new ArrayList<ReaderType>();
			while (st.hasMoreTokens()) {
				try {
					int reader_id = Integer.parseInt(st.nextToken());
					ReaderType reader = ReaderType.valueOf(reader_id);
					if (reader!=null)
						tmp.add(reader);
				} catch (NumberFormatException e) {
					Logger.log("invalid number in 'available_readers' " + e.getMessage());
				}
			
			}
			reader_types=tmp.toArray(new ReaderType[tmp.size()]);
		}	
		
		return reader_types;
	}
	
	/**
	 * Returns the configured default reader id only when it names a known type that also appears
	 * in getReaderTypes; otherwise it returns -1. In the resource itself, -1 means no default is
	 * set.
	 */
	public static int getReaderType(Context context) {
		int result = context.getResources().getInteger(R.integer.settings_default_reader);
		
		if (result != -1) {
			ReaderType reader = ReaderType.valueOf(result);
	
			if (reader!=null) {
				ReaderType[] list = getReaderTypes(context);
				boolean found=false;
				for (ReaderType r : list) {
					if (r == reader) {
						found=true;
						result=reader.value();
						break;
					}
				}
				if (!found) 
					result=-1;
			} else result = -1;
		}
		
		return result;
	}
	
	public static boolean isEcrEnabled(Context context) {
		return context.getResources().getBoolean(R.bool.settings_ecr_enable);
	}
	
	/**
	 * For API3, printing happens only when fiscalization is requested and fiscalization for that
	 * payment type is available or OFD is registered. For other entry points, an OFD-registered
	 * device always prints. Otherwise printing needs ECR to be enabled, a known payment type, and
	 * either a configured fprint or ECR being required for that payment type. A build with no
	 * print screen never prints.
	 */
	public static boolean doPrinting(Activity activity, Def def) {
		if (((IApp) activity.getApplication()).getIIntentCreator().getPrint(activity) == null)
			return false;
		boolean doPrinting = true;
		final Settings settings = new Settings(activity);
		// For API3, the decision uses only the values in def; settings and intent extras are not
		// consulted.
		if (def.entryPoint == EntryPoint.API3) {
			if (def.fiscalization == DoOption.Do 
					&& ((def.paymentType == PaymentType.card && def.appFiscalizationCard != Requirement.Unavailable)
						|| (def.paymentType == PaymentType.cash && def.appFiscalizationCash != Requirement.Unavailable) 
							|| def.ofdRegistrationStatus == OFDStatus.REGISTERED)) {
				doPrinting = true;
			} else {
				doPrinting = false;
			}
		} else {
			// When OFD is registered, doPrinting keeps its initial value of true.
			final boolean isRegistered = OFDStatus.REGISTERED == settings.getOFDRegStatus();
			if (!isRegistered) {
				// Here the payment type comes from the intent extra, not from def, and a missing
				// extra means no printing.
				PaymentType paymentType = (PaymentType) activity.getIntent().getSerializableExtra(Extras.paymentType);
				if (isEcrEnabled(activity) && paymentType != null && (settings.isFprintConfigured()
						|| (paymentType.equals(PaymentType.cash) && isEcrWithCashRequired(activity))
						|| (paymentType.equals(PaymentType.card) && isEcrWithCardRequired(activity)))) {
					doPrinting = true;
					
				} else {
					doPrinting = false;
				}
			}
		}
		return doPrinting;
	}
	
	public static boolean isEcrWithCardRequired(Context context) {
		return context.getResources().getBoolean(R.bool.settings_ecr_card_require);
	}
	
	public static boolean isEcrWithCashRequired(Context context) {
		return context.getResources().getBoolean(R.bool.settings_ecr_cash_require);
	}
	
	public static boolean isCashAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.cash_available);
	}
		
	/**
	 * This and the next two methods return fixed values that depend on neither the build resources
	 * nor the settings.
	 */
	public static boolean isCashPayment() {
		return false;
	}
	
	public static int getScreenOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	public static boolean isLockScreen() {
		return true;
	}
	
	/**
	 * Returns 18 for two specific package names and -1 for any other package, where -1 marks that
	 * no rate is set.
	 */
	public static int getValueAddedTaxRate(Context context) {
		int result = -1;
		
		if ("ru.sbrf.mpos".equals(context.getPackageName()) ||
			"ru.drarelor.ecommerce".equals(context.getPackageName()) ) {
				result = 18;
			}
		return result;
	}
	/**
	 * Ignores the context and always reports the REGISTERED_UNDEFINED value.
	 */
	public static Integer getOFDRegStatus(Context context) {
		return OFDStatus.REGISTERED_UNDEFINED.getValue();
	}
	public static boolean isErrorCorrectonInApp(Context context) {
		return context.getResources().getBoolean(R.bool.error_correction_in_app);
	}
}
