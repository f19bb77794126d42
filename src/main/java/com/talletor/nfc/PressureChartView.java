/*
 * Draws blood-pressure history as a row of vertical bars, each running from an exam's diastolic to
 * its systolic value on a shared vertical scale. setData filters a JSON array into three parallel
 * lists, then asks for remeasure and redraw; onMeasure sizes the width to the bar count, onDraw
 * maps values to pixels, and onTouchEvent hit-tests a press against the same bar geometry,
 * highlighting the bar and toasting its time and reading until release. The margin, bar width and
 * spacing constants are repeated in each of these methods and must stay in step.
 */
package com.talletor.nfc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PressureChartView extends View {

    private Paint linePaint;
    private Paint barPaint;
    private Paint highlightPaint;
    private Paint textPaint;
    private Paint axisPaint;

    /**
     * Parallel lists: index i of each belongs to the same accepted exam.
     */
    private ArrayList<Integer> systolicList = new ArrayList<>();
    private ArrayList<Integer> diastolicList = new ArrayList<>();
    private ArrayList<String> fullDateTimeList = new ArrayList<>();
    /**
     * Running extremes that set the vertical scale; setData resets them to these starting values
     * before each scan.
     */
    private int maxSystolic = 0;
    private int minDiastolic = 200;
    private boolean hasData = false;
    /**
     * -1 means no bar is highlighted.
     */
    private int touchedBarIndex = -1;
    private Toast currentToast = null;

    public PressureChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.parseColor("#CCCCCC"));
        linePaint.setStrokeWidth(1);

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(Color.parseColor("#F59E0B"));
        barPaint.setStrokeWidth(8);
        barPaint.setStrokeCap(Paint.Cap.ROUND);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(Color.parseColor("#EF4444"));
        highlightPaint.setStrokeWidth(10);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#666666"));
        textPaint.setTextSize(24);

        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setColor(Color.parseColor("#333333"));
        axisPaint.setStrokeWidth(2);
    }

    /**
     * history must be non-null. An exam is kept only when both values are present and positive and
     * systolic exceeds diastolic, e.g. 120/80 is kept while 120/120 or 0/80 are skipped; a
     * malformed entry is printed and skipped without stopping the loop.
     */
    public void setData(JSONArray history) {
        systolicList.clear();
        diastolicList.clear();
        fullDateTimeList.clear();
        maxSystolic = 0;
        minDiastolic = 200;

        for (int i = 0; i < history.length(); i++) {
            try {
                JSONObject exam = history.getJSONObject(i);
                if (exam.has("systolic") && !exam.isNull("systolic") &&
                        exam.has("diastolic") && !exam.isNull("diastolic")) {
                    int sys = exam.getInt("systolic");
                    int dia = exam.getInt("diastolic");

                    if (sys > 0 && dia > 0 && sys > dia) {
                        systolicList.add(sys);
                        diastolicList.add(dia);
                        if (sys > maxSystolic) maxSystolic = sys;
                        if (dia < minDiastolic) minDiastolic = dia;

                        // Берём полную дату и время
                        String fullDateTime = "";
                        if (exam.has("exam_time_formatted") && !exam.isNull("exam_time_formatted")) {
                            fullDateTime = exam.getString("exam_time_formatted");
                        } else if (exam.has("exam_time") && !exam.isNull("exam_time")) {
                            fullDateTime = exam.getString("exam_time");
                        }
                        fullDateTimeList.add(fullDateTime);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        hasData = systolicList.size() > 0;
        // Layout is redone because the measured width depends on the bar count.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!hasData) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int barWidth = 45;
        int leftMargin = 50;
        int rightMargin = 20;

        int totalWidth = barWidth * systolicList.size() + leftMargin + rightMargin;
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(totalWidth, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!hasData) {
            canvas.drawText("Нет данных", 60, 100, textPaint);
            return;
        }

        int width = getWidth();
        int height = getHeight();
        int topPadding = 15;
        int leftMargin = 50;
        int barWidth = 40;
        int barSpacing = 5;
        // yMax maps to y 15 and yMin to 15 + chartHeight. Example: height 300, yMin 80, yMax 140,
        // so 120 gives ratio 20/60 and y = 15 + 93 = 108.
        int chartHeight = height - 20;

        int yMin = minDiastolic;
        int yMax = maxSystolic;
        int yRange = yMax - yMin;
        if (yRange < 1) yRange = 1;

        canvas.drawLine(leftMargin - 5, chartHeight + 5, width - 10,
                chartHeight + 5, axisPaint);
        canvas.drawLine(leftMargin - 5, topPadding, leftMargin - 5,
                chartHeight + 5, axisPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(24);

        // Labels run from yMin in steps of 4, so the top one can fall short of yMax; a label
        // within 20 px of either edge is skipped, which hides the yMin label itself, since it
        // lands at height - 5.
        int step = 4;
        for (int val = yMin; val <= yMax; val += step) {
            float ratio = (float)(yMax - val) / yRange;
            int y = topPadding + (int)(chartHeight * ratio);
            if (y > 20 && y < height - 20) {
                canvas.drawText(String.valueOf(val), leftMargin - 10, y + 5, textPaint);
                canvas.drawLine(leftMargin - 3, y, width - 10, y, linePaint);
            }
        }

        for (int i = 0; i < systolicList.size(); i++) {
            int sys = systolicList.get(i);
            int dia = diastolicList.get(i);

            float yTopRatio = (float)(yMax - sys) / yRange;
            float yBottomRatio = (float)(yMax - dia) / yRange;

            int yTop = topPadding + (int)(chartHeight * yTopRatio);
            int yBottom = topPadding + (int)(chartHeight * yBottomRatio);
            // Bar i is centred at 70 + 45i, e.g. the third bar at 160.
            int xCenter = leftMargin + (barWidth + barSpacing) * i + barWidth / 2;

            Paint paint = (i == touchedBarIndex) ? highlightPaint : barPaint;
            // Sets the shared paint to 32 px on every bar, overriding init's widths; round caps
            // extend each bar 16 px past both readings.
            paint.setStrokeWidth(barWidth - 8);
            canvas.drawLine(xCenter, yTop, xCenter, yBottom, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        int height = getHeight();
        int leftMargin = 50;
        int barWidth = 40;
        int barSpacing = 5;

        int chartHeight = height - 20;

        if (action == MotionEvent.ACTION_DOWN) {
            if (y < chartHeight + 20 && y > 20) {
                for (int i = 0; i < systolicList.size(); i++) {
                    int barLeft = leftMargin + i * (barWidth + barSpacing);
                    int barRight = barLeft + barWidth;

                    if (x >= barLeft && x <= barRight) {
                        touchedBarIndex = i;
                        invalidate();

                        // Показываем полную дату и время в Toast
                        if (i < fullDateTimeList.size()) {
                            String fullDateTime = fullDateTimeList.get(i);
                            String value = systolicList.get(i) + "/" + diastolicList.get(i);

                            // Only one toast is kept, so a new press cancels the previous one
                            // before showing its own.
                            if (currentToast != null) {
                                currentToast.cancel();
                            }

                            currentToast = Toast.makeText(getContext(),
                                    "📅 " + fullDateTime + "  |  ❤️ " + value,
                                    Toast.LENGTH_SHORT);
                            currentToast.show();
                        }

                        // Consuming the press makes the matching release reach this view, so it
                        // can clear the highlight.
                        return true;
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Release or cancel clears the highlight and dismisses the toast early.
            if (touchedBarIndex != -1) {
                touchedBarIndex = -1;
                invalidate();
            }
            if (currentToast != null) {
                currentToast.cancel();
                currentToast = null;
            }
        }
        return super.onTouchEvent(event);
    }
}
