/*
 * Converts the result items of an analysis result into CalibrationDetail rows, each with a display
 * name, two formatted values and a flag. Slopes get four decimals and counts none. Error items
 * show their string value and integer code, and every other item gets two decimals, all in the
 * default locale. A null item collection, or any exception during the loop, gives null instead of
 * a partial list.
 */
package com.jalradex.view;

import com.jalradex.interfaces.CalDetailsControllerInterface;
import com.jalradex.ngdata.CalibrationResultItemType;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IResultItem;
import com.jalradex.uimodel.CalibrationDetail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class CalDetailsController implements CalDetailsControllerInterface
{
	@Override
	public List<CalibrationDetail> getCalibrationDetails(IAnalysisResult lastResult)
	{
        try
        {
            Collection<IResultItem> ecalDetails = lastResult.getResultItems();
            if (ecalDetails == null)
                return null;

            List<CalibrationDetail> detailList = new ArrayList<>();

            CalibrationResultItemType type;
            String format;
            String val1;
            String val2;

            for (IResultItem ecalDetail : ecalDetails)
            {
                type = CalibrationResultItemType.fromOrdinal(ecalDetail.getType());
                format = "%.2f";

                // For a value of 1.23456, a slope shows "1.2346", a count "1" and any other type
                // "1.23".
                if (type == CalibrationResultItemType.ECalSlope)
                    format = "%.4f";
                else if (type == CalibrationResultItemType.ECalCount)
                    format = "%.0f";

                // Removes every "ECal" in the name, e.g. "ECalOffset" becomes "Offset".
                String name = ecalDetail.getName().replace("ECal", "");

                if (type == CalibrationResultItemType.Error)
                    val1 = ecalDetail.getSValue1();

                else
                    val1 = String.format(Locale.getDefault(), format, ecalDetail.getDValue1());

                if (type == CalibrationResultItemType.Error)
                    val2 =  String.valueOf( ecalDetail.getIValue1());
                else
                    val2 = String.format(Locale.getDefault(), format, ecalDetail.getDValue2());


                // The flag is set whenever the integer value is non-zero, for every item type, not
                // only Error ones.
                CalibrationDetail detail = new CalibrationDetail(name, val1, val2, ecalDetail.getIValue1() != 0);
                detailList.add(detail);
            }
            return detailList;

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
	}
}
