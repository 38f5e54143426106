/*
 * Downloads a sensor's reading history and draws four line charts from it. onCreate sends a GET
 * for the serial number passed in the "sn" extra and sets up point-click highlighting on each
 * chart. The reply comes to handler as message 1, which parses the readings into historyInfos and
 * calls setChart. setChart asks generateLine for one line per chart, plotting PM25, PM10, TVOC and
 * T, and shares one set of time labels across all four charts.
 */
package com.velvetor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velvetor.util.HistoryInfo;
import com.velvetor.util.HttpsUtils;
import com.welritix.linechart.Line;
import com.welritix.linechart.LineChartView;
import com.welritix.linechart.LinePoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends Activity {
	private LineChartView chart1, chart2, chart3, chart4;
	private ImageView backImageView;
	/**
	 * Readings in server order; reading i is drawn at x = i * 10 on every chart, and its postTime
	 * is used for the labels.
	 */
	private ArrayList<HistoryInfo> historyInfos = new ArrayList<HistoryInfo>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.history_layout);
		backImageView = (ImageView) findViewById(R.id.back_imageView);
		// The serial number is joined directly into the path; if the extra is missing, string
		// concatenation puts the word null there.
		String url = "http://airservice.example/velvetor/getBWSensorHistory/" + getIntent().getStringExtra("sn") + "?mode=1";
		// The reply is handled on this same thread, so it can only run after onCreate returns,
		// when the four chart fields below are already set.
		HttpsUtils.ajaxGetHttp(url, 1, handler);
		backImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		chart1 = (LineChartView) findViewById(R.id.chart1);
		setChartArrt(chart1);
		
		chart2 = (LineChartView) findViewById(R.id.chart2);
		setChartArrt(chart2);
		
		chart3 = (LineChartView) findViewById(R.id.chart3);
		setChartArrt(chart3);
		
		chart4 = (LineChartView) findViewById(R.id.chart4);
		setChartArrt(chart4);
	}
	
	/**
	 * On a point tap it resets every point on that line to radius 5 with its text hidden, then
	 * shows only the tapped point's value.
	 */
	private void setChartArrt(LineChartView chart){
		chart.setOnPointClickListener(new LineChartView.OnChartPointClickListener() {

			@Override
			public void onPointClick(LinePoint selectedPoint, Line selectedLine) {
				for (LinePoint p : selectedLine.getPoints()) {
					p.setRadius(5);
					p.setTextVisible(false);
				}
				// Doubles the tapped point's radius to 10 and labels it with its y value, in the
				// line's colour.
				selectedPoint.setRadius(5 * 2);
				selectedPoint.setTextVisible(true);
				selectedPoint.setText(String.valueOf(selectedPoint.getY()));
				
				selectedPoint.getTextPaint().setColor(selectedLine.getPaint()
						.getColor());
			}
		});
	}
	
	
	
	/**
	 * Adds one orange filled line to each chart; this runs only after historyInfos has been filled
	 * by the handler.
	 */
	private void setChart(){
		Line line1 = generateLine(1).setColor(0xFFFF8800).setFilled(true)
				.setFilledColor(0x44FF8800).setStrokeWidth(4);
		for (LinePoint point : line1.getPoints()) {
			point.setVisible(true);
			point.setType(LinePoint.Type.CIRCLE);
			point.getStrokePaint().setColor(0xFFFF8800);
		}

		SparseArray<String> horValues = new SparseArray<String>();
		// Puts a label under every fifth reading, using the same i * 10 key as the point's x; for
		// example, reading 5 is labelled at x 50.
		for (int i = 0; i < historyInfos.size(); i+=5) {
			horValues.put(i * 10, historyInfos.get(i).getPostTime());
		}
		chart1.setHorValuesText(horValues);
		chart1.addLine(line1);

		Line line2 = generateLine(2).setColor(0xFFFF8800).setFilled(true)
				.setFilledColor(0x44FF8800).setStrokeWidth(4);
		for (LinePoint point : line2.getPoints()) {
			point.setVisible(true);
			point.setType(LinePoint.Type.CIRCLE);
			point.getStrokePaint().setColor(0xFFFF8800);
		}

		
		chart2.setHorValuesText(horValues);
		chart2.addLine(line2);

		Line line3 = generateLine(3).setColor(0xFFFF8800).setFilled(true)
				.setFilledColor(0x44FF8800).setStrokeWidth(4);
		for (LinePoint point : line3.getPoints()) {
			point.setVisible(true);
			point.setType(LinePoint.Type.CIRCLE);
			point.getStrokePaint().setColor(0xFFFF8800);
		}

		chart3.setHorValuesText(horValues);
		chart3.addLine(line3);

		Line line4 = generateLine(4).setColor(0xFFFF8800).setFilled(true)
				.setFilledColor(0x44FF8800).setStrokeWidth(4);
		for (LinePoint point : line4.getPoints()) {
			point.setVisible(true);
			point.setType(LinePoint.Type.CIRCLE);
			point.getStrokePaint().setColor(0xFFFF8800);
		}

		chart4.setHorValuesText(horValues);
		chart4.addLine(line4);

	}
	
	/**
	 * Builds the line for one series (1 PM25, 2 PM10, 3 TVOC, 4 T) and also sets the y scale of
	 * the matching chart from that series' largest value.
	 */
	private Line generateLine(int type) {
		Line line = new Line(this);
		int maxValue = 0 ;
		switch (type) {
		case 1:
			for (int i = 0; i < historyInfos.size(); i++) {
				if(historyInfos.get(i).getPM25() > maxValue){
					maxValue = historyInfos.get(i).getPM25();
				}
				LinePoint point = new LinePoint(this, i * 10, historyInfos.get(i).getPM25());
				line.addPoint(point);
			}
			// Series whose values all stay below 100 get a fixed top of 150 with a grid step of
			// 30.
			if(maxValue < 100){
				chart1.setViewPort(0, 0, 100, 150);
				chart1.setGridSize(10, 0, 30, 0);
			}else{
				// Otherwise the top is rounded up to the next hundred above the maximum: 235 / 100
				// = 2, +1 gives 300, with a grid step of 300 / 5 = 60.
				chart1.setViewPort(0, 0, 100, (maxValue / 100 + 1) * 100);
				chart1.setGridSize(10, 0, (maxValue / 100 + 1) * 100 / 5, 0);
			}
			break;
		case 2:
			for (int i = 0; i < historyInfos.size(); i++) {
				if(historyInfos.get(i).getPM10() > maxValue){
					maxValue = historyInfos.get(i).getPM10();
				}
				LinePoint linePoint = new LinePoint(this, i * 10,
						historyInfos.get(i).getPM10());
				line.addPoint(linePoint);
			}
			if(maxValue < 100){
				chart2.setViewPort(0, 0, 100, 150);
				chart2.setGridSize(10, 0, 30, 0);
			}else{
				chart2.setViewPort(0, 0, 100, (maxValue / 100 + 1) * 100);
				chart2.setGridSize(10, 0, (maxValue / 100 + 1) * 100 / 5, 0);
			}
			
			break;
		case 3:
			for (int i = 0; i < historyInfos.size(); i++) {
				if(historyInfos.get(i).getTVOC() > maxValue){
					maxValue = historyInfos.get(i).getTVOC();
				}
				LinePoint linePoint = new LinePoint(this, i * 10,
						historyInfos.get(i).getTVOC());
				line.addPoint(linePoint);
			}
			if(maxValue < 100){
				chart3.setViewPort(0, 0, 100, 150);
				chart3.setGridSize(10, 0, 30, 0);
			}else{
				chart3.setViewPort(0, 0, 100, (maxValue / 100 + 1) * 100);
				chart3.setGridSize(10, 0, (maxValue / 100 + 1) * 100 / 5, 0);
			}
			break;
		case 4:
			for (int i = 0; i < historyInfos.size(); i++) {
				if(historyInfos.get(i).getT() > maxValue){
					maxValue = historyInfos.get(i).getT();
				}
				LinePoint linePoint = new LinePoint(this, i * 10,
						historyInfos.get(i).getT());
				line.addPoint(linePoint);
			}
			
			if(maxValue < 100){
				chart4.setViewPort(0, 0, 100, 150);
				chart4.setGridSize(10, 0, 30, 0);
			}else{
				chart4.setViewPort(0, 0, 100, (maxValue / 100 + 1) * 100);
				chart4.setGridSize(10, 0, (maxValue / 100 + 1) * 100 / 5, 0);
			}
			break;
		default:
			break;
		}

		// An unknown type returns an empty line and changes no chart.
		return line;
	}
	
	/**
	 * Message 1 carries the parsed reply or null; null, or a reply with success false, leaves the
	 * charts empty.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.getBoolean("success")) {
							JSONArray jsonArray = jsonObject.getJSONObject("msg")
									.getJSONArray("Datas");
							// Each entry needs every key read below; a missing or non-integer
							// value throws, ends the loop and skips setChart, so no chart is
							// drawn.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject1 = jsonArray.getJSONObject(i);
								HistoryInfo historyInfo = new HistoryInfo();
								
								historyInfo.setCO2(jsonObject1.getInt("CO2"));
								historyInfo.setCO(jsonObject1.getInt("CO"));
								historyInfo.setT(jsonObject1.getInt("T"));
								historyInfo.setH(jsonObject1.getInt("H"));
								historyInfo.setTVOC(jsonObject1.getInt("TVOC"));
								historyInfo.setPM10(jsonObject1.getInt("PM10"));
								historyInfo.setPM25(jsonObject1.getInt("PM25"));
								historyInfo.setPostTime(jsonObject1.getString("postTime"));
								historyInfos.add(historyInfo);
							}
							// Called only after the whole array is parsed, so all four charts
							// share the same set of readings.
							setChart();
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				break;
			default:
				break;
			}
		};
	};
}
