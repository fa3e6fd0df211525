/*
 * Binds rows of the main exam list. getItemObject copies named provider values into an immutable
 * Item, and createView inflates a row whose container opens the href stored in its tag. bindView
 * fills that row from one Item. The constructor prepares two shared lookups that bindView relies
 * on: drawables for the known icon names, and result categories parsed from the params'
 * "categories" array and indexed by Item.category. The nested Factory builds handlers from a
 * layout and its JSON params.
 */
package com.sollavia.sleep.cwebui;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavia.sleep.R;
import com.sollavia.sleep.views.BalloonView;
import com.sollavia.sleep.views.IconView;
import com.sollavia.sleep.views.SleepBarView;
import com.sollavia.webui.WUIColor;
import com.sollavia.webui.WUIListHandler;
import com.sollavia.webui.WUIListHandlerFactory;
import com.sollavia.webui.WUIListLayout;
import com.sollavia.webui.util.LevelMeterView;
import com.sollavia.webui.util.tagparser.SpanTagParser;
import com.sollavia.webui.util.tagparser.TagSpan;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adaptador para el listado de exámenes en el menú principal de la app
 */
public class CWUIExamListHandler extends WUIListHandler {

    /**
     * Icon names whose drawables the constructor loads once; entries of an item's iconList that
     * match one of these get a drawable, and all others become null.
     */
    private static final String[] ICON_NAMES = {
            "cwui_ic_alcohol",
            "cwui_ic_nose",
            "cwui_ic_pill",
            "cwui_ic_cpap",
            "cwui_ic_mouthpiece"
    };

    //Nombres cortos de los meses, indexados por mes - 1
    private static final int[] MONTH = {
            R.string.msg_january_short,
            R.string.msg_february_short,
            R.string.msg_march_short,
            R.string.msg_april_short,
            R.string.msg_may_short,
            R.string.msg_june_short,
            R.string.msg_july_short,
            R.string.msg_august_short,
            R.string.msg_september_short,
            R.string.msg_october_short,
            R.string.msg_november_short,
            R.string.msg_december_short
    };

    /**
     * Nuestros ítems
     */
    private static class Item {
        /**
         * NaN means the exam has no result yet; bindView then shows "--" and an empty meter.
         */
        public final double desatIndex;
        /**
         * Index into mCategories, so it must be between 0 and the number of parsed categories
         * minus one.
         */
        public final int category;
        public final double bmi;
        public final int startDay;
        /**
         * One-based month, 1 to 12, because bindView reads MONTH[startMonth - 1].
         */
        public final int startMonth;
        public final int startHour;
        public final int startMin;
        public final int endHour;
        public final int endMin;
        public final String preview;
        public final String iconList;
        public final String href;

        public Item(double desatIndex, int category, double bmi, int startDay, int startMonth, int startHour, int startMin, int endHour, int endMin, String preview, String iconList, String href) {
            this.desatIndex = desatIndex;
            this.category = category;
            this.bmi = bmi;
            this.startDay = startDay;
            this.startMonth = startMonth;
            this.startHour = startHour;
            this.startMin = startMin;
            this.endHour = endHour;
            this.endMin = endMin;
            this.preview = preview;
            this.iconList = iconList;
            this.href = href;
        }
    }

    /**
     * Missing values take defaults: NaN for desatIndex and bmi, which bindView shows as no result
     * and a hidden BMI, 0 for the integers, and empty strings. A missing startMonth gives 0, which
     * does not index MONTH, so providers must send a month.
     */
    @Override
    public Object getItemObject(WUIListLayout.ItemProvider itemProvider) {
        return new Item(
                itemProvider.getDouble("desatIndex", Double.NaN),
                itemProvider.getInt("category", 0),
                itemProvider.getDouble("bmi", Double.NaN),
                itemProvider.getInt("startDay", 0),
                itemProvider.getInt("startMonth", 0),
                itemProvider.getInt("startHour", 0),
                itemProvider.getInt("startMin", 0),
                itemProvider.getInt("endHour", 0),
                itemProvider.getInt("endMin", 0),
                itemProvider.getString("preview", ""),
                itemProvider.getString("iconList", ""),
                itemProvider.getString("href", "")
        );
    }

    public static class Factory implements WUIListHandlerFactory {

        @Override
        public WUIListHandler newInstance(WUIListLayout listLayout, JSONObject jsonParams) throws Exception {
            // Creates one handler per list layout and params object, and passes constructor
            // failures on through the declared Exception.
            return new CWUIExamListHandler(listLayout,jsonParams);
        }
    }

    private final Category[] mCategories;
    /**
     * Filled once in the constructor so bindView only does map lookups while rows are recycled.
     */
    private final Map<String,Drawable> mDrawableMappings = new HashMap<>();

    public CWUIExamListHandler(WUIListLayout layout, JSONObject params) throws Exception {
        super(layout, params);
        //Cargamos los drawable del mapeo para que estén listo cuando se pidan
        for (String iconName : ICON_NAMES) {
            mDrawableMappings.put(iconName, getLayout().getActivity().getDrawable(iconName));
        }

        //Obtenemos la lista de categorias y aplicamos la conversión de color
        JSONArray jsonCategories = params.getJSONArray("categories");
        mCategories = new Category[jsonCategories.length()];
        for (int i = 0; i < mCategories.length; i++) {
            JSONObject jsonCategory = jsonCategories.getJSONObject(i);
            mCategories[i] = new Category(
                    WUIColor.getColor(jsonCategory.optString("meterColor", null), 0),
                    WUIColor.getColor(jsonCategory.optString("textHlColor", null), 0),
                    jsonCategory.getString("text")
            );
        }
    }

    @Override
    public View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getLayout().getActivity());

        View view = inflater.inflate(R.layout.cwui_list_handler_exam, parent, false);
        final LinearLayout container = view.findViewById(R.id.llContainer);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read at click time because bindView resets it to the current row's
                // href each time the view is reused. Only String tags are followed, and the
                // default empty href is still a String.
                Object tag = container.getTag();
                if(tag instanceof String) {
                    getLayout().getActivity().followHref(container, (String) tag);
                }
            }
        });

        return view;
    }

    @Override
    public void bindView(View view, int position, Object itemObject) {
        Item item = (Item) itemObject;

        Locale locale = Locale.US; //Los números los formatearemos siempre según US

        //ELEMENTOS DEL LAYOUT
        TextView tvDesatIndex = view.findViewById(R.id.tvDessatIndex);
        TextView tvDay = view.findViewById(R.id.tvExamDay);
        TextView tvMonth = view.findViewById(R.id.tvExamMonth);
        TextView tvStart = view.findViewById(R.id.tvExamStart);
        TextView tvEnd = view.findViewById(R.id.tvExamEnd);
        TextView tvDuration = view.findViewById(R.id.tvExamDuration);
        TextView tvBMI = view.findViewById(R.id.tvBMI);
        SleepBarView sleepBarView = view.findViewById(R.id.sbSleepBar);
        IconView ivIcons = view.findViewById(R.id.ivIcons);

        LinearLayout container = view.findViewById(R.id.llContainer);
        View padding = view.findViewById(R.id.vwPaddingTop);
        // Every row except the last shows the padding view; the last row hides it, e.g. with 5
        // items only position 4 hides it.
        padding.setVisibility(position < getLayout().getItemCount()-1?View.VISIBLE:View.GONE); //No mostramos el padding si es el último elemento
        container.setTag(item.href);

        LevelMeterView lmDesatIndex = view.findViewById(R.id.lmDesatIndex);
        BalloonView bvResult = view.findViewById(R.id.bvResult);
        TextView tvResult = view.findViewById(R.id.tvResult);

        //RESULTADO

        //El indicador de desaturación es NaN si no hay resultados
        if(!Double.isNaN(item.desatIndex)) {
            lmDesatIndex.setFgColor(mCategories[item.category].meterColor);
            // The meter level is the index divided by 30, so 15 gives 0.5, and a value above 30
            // gives a level above 1 with no clamping here.
            lmDesatIndex.setLevel((float) (item.desatIndex/30));

            // "%.1f" would print 9.95 and above as "10.0", so from 9.95 on the index is rounded to
            // a whole number instead, e.g. 12.4 shows as "12".
            if(item.desatIndex<9.95) //Si es menor 9.95 mostramos 1 decimal
                tvDesatIndex.setText(String.format(locale, "%.1f", item.desatIndex));
            else //si no, lo redondeamos sin decimales
                tvDesatIndex.setText(String.format(locale, "%d", Math.round(item.desatIndex)));
        } else {
            // A NaN level is passed to the meter when there is no result.
            lmDesatIndex.setLevel(Float.NaN);
            tvDesatIndex.setText("--");
        }

        //Mostramos el texto de la categoría, resaltando las etiquetas "hl"
        SpanTagParser spanTagParser = new SpanTagParser() {
            @Override
            protected String onReplaceEntity(String entity) {
                // Maps only the four entities lt, gt, quot and amp; any other name returns null.
                switch(entity) {
                    case "lt":
                        return "<";
                    case "gt":
                        return ">";
                    case "quot":
                        return "\"";
                    case "amp":
                        return "&";

                    default:
                        return null;
                }
            }

            @Override
            protected String onReplaceTag(String tagName, Map<String, String> params) {
                return null;
            }
        };

        // Spans are applied at the positions the parser reports, on the text it produced, so
        // getText must be used rather than the raw category text.
        spanTagParser.process(mCategories[item.category].text);
        SpannableString spannable = new SpannableString(spanTagParser.getText());

        for (TagSpan tagSpan: spanTagParser.getTagSpans()) {
            switch(tagSpan.name) {
                // Only hl tags are coloured, with the category's highlight colour; other tag names
                // add no span.
                case "hl": //Cambiale de color
                    spannable.setSpan(new ForegroundColorSpan(mCategories[item.category].textHlColor), tagSpan.startPos, tagSpan.endPos, 0);
                    break;
            }
        }

        tvResult.setText(spannable);
        
        //SLEEPBAR
        sleepBarView.setPreview(item.preview);

        //BMI
        if(Double.isNaN(item.bmi)) {
            tvBMI.setVisibility(View.GONE);
        } else {
            tvBMI.setVisibility(View.VISIBLE);
            // The BMI is passed as a format argument to the msg_bmi_x string resource.
            tvBMI.setText(getActivity().getString(R.string.msg_bmi_x, item.bmi));
        }

        //RELLENO DE LA FECHA
        int duration = item.endHour * 60 + item.endMin - (item.startHour * 60 + item.startMin);

        // An end earlier than the start is taken as past midnight. For example, 23:30 to 07:15
        // gives 435 - 1410 = -975, plus 1440 gives 465 minutes, shown as "07h45min".
        if(duration< 0)
            duration += 1440;

        //Mostramos la fecha
        tvDay.setText(String.format(locale,"%d", item.startDay));
        // startMonth is one-based, so 1 selects the first entry, January.
        tvMonth.setText(MONTH[item.startMonth-1]);

        //Mostramos la hora de comienzo / fin
        tvStart.setText(String.format(locale,"%02d:%02d", item.startHour, item.startMin));
        tvEnd.setText(String.format(locale,"%02d:%02d", item.endHour, item.endMin));

        // Splits the minutes into hours and remainder, e.g. 90 becomes "01h30min".
        tvDuration.setText(String.format(locale,"%02dh%02dmin", duration/60, duration%60));

        //ICONOS

        Drawable[] icons = null;
        // An empty iconList leaves icons null.
        if(!item.iconList.isEmpty()) {
            String[] iconNames = item.iconList.split(";");

            // split drops trailing empty strings, so a list of only ";" gives length 0 and
            // icons stays null. Empty middle entries and unknown names become null elements.
            if(iconNames.length>0) {
                icons = new Drawable[iconNames.length];

                // Names are looked up in order, so icon positions follow the order in iconList.
                for (int i = 0; i < icons.length; i++) {
                    icons[i] = mDrawableMappings.get(iconNames[i]);
                }
            }
        }

        // null is passed when the item lists no icons.
        ivIcons.setIcons(icons);
    }

    /**
     * Categoría de resultado: color del medidor, color de resaltado y texto descriptivo
     */
    private static class Category {
        /**
         * Colour for the desaturation meter; the highlight colour below is used only for hl spans
         * in the text.
         */
        public final int meterColor;
        public final int textHlColor;
        public final String text;

        public Category(int meterColor, int textHlColor, String text) {
            this.meterColor = meterColor;
            this.textHlColor = textHlColor;
            this.text = text;
        }
    }
}
