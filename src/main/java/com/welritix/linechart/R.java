package com.welritix.linechart;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
        public static final int horizontal_grid=0x7f010006;
        public static final int horizontal_grid_color=0x7f010008;
        public static final int horizontal_grid_step=0x7f010000;
        public static final int horizontal_grid_sublines=0x7f010007;
        public static final int horizontal_grid_sublines_color=0x7f01000a;
        public static final int horizontal_grid_sublines_count=0x7f010002;
        public static final int horizontal_grid_sublines_thikness=0x7f01000e;
        public static final int horizontal_grid_thikness=0x7f01000c;
        public static final int horizontal_values=0x7f010010;
        public static final int horizontal_values_color=0x7f010012;
        public static final int horizontal_values_size=0x7f010014;
        public static final int vertical_grid=0x7f010004;
        public static final int vertical_grid_color=0x7f010009;
        public static final int vertical_grid_step=0x7f010001;
        public static final int vertical_grid_sublines=0x7f010005;
        public static final int vertical_grid_sublines_color=0x7f01000b;
        public static final int vertical_grid_sublines_count=0x7f010003;
        public static final int vertical_grid_sublines_thikness=0x7f01000f;
        public static final int vertical_grid_thikness=0x7f01000d;
        public static final int vertical_values=0x7f010011;
        public static final int vertical_values_color=0x7f010013;
        public static final int vertical_values_size=0x7f010015;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020065;
    }
    public static final class styleable {
        /** Attributes that can be used with a LineChartView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #LineChartView_horizontal_grid horizontal_grid}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_horizontal_grid_color horizontal_grid_color}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_horizontal_grid_step horizontal_grid_step}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_horizontal_grid_sublines horizontal_grid_sublines}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_horizontal_grid_sublines_color horizontal_grid_sublines_color}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_horizontal_grid_sublines_count horizontal_grid_sublines_count}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_horizontal_grid_sublines_thikness horizontal_grid_sublines_thikness}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_horizontal_grid_thikness horizontal_grid_thikness}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_horizontal_values horizontal_values}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_horizontal_values_color horizontal_values_color}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_horizontal_values_size horizontal_values_size}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_vertical_grid vertical_grid}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_vertical_grid_color vertical_grid_color}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_vertical_grid_step vertical_grid_step}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_vertical_grid_sublines vertical_grid_sublines}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_vertical_grid_sublines_color vertical_grid_sublines_color}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_vertical_grid_sublines_count vertical_grid_sublines_count}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_vertical_grid_sublines_thikness vertical_grid_sublines_thikness}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_vertical_grid_thikness vertical_grid_thikness}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_vertical_values vertical_values}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_vertical_values_color vertical_values_color}</code></td><td></td></tr>
           <tr><td><code>{@link #LineChartView_vertical_values_size vertical_values_size}</code></td><td></td></tr>
           </table>
           @see #LineChartView_horizontal_grid
           @see #LineChartView_horizontal_grid_color
           @see #LineChartView_horizontal_grid_step
           @see #LineChartView_horizontal_grid_sublines
           @see #LineChartView_horizontal_grid_sublines_color
           @see #LineChartView_horizontal_grid_sublines_count
           @see #LineChartView_horizontal_grid_sublines_thikness
           @see #LineChartView_horizontal_grid_thikness
           @see #LineChartView_horizontal_values
           @see #LineChartView_horizontal_values_color
           @see #LineChartView_horizontal_values_size
           @see #LineChartView_vertical_grid
           @see #LineChartView_vertical_grid_color
           @see #LineChartView_vertical_grid_step
           @see #LineChartView_vertical_grid_sublines
           @see #LineChartView_vertical_grid_sublines_color
           @see #LineChartView_vertical_grid_sublines_count
           @see #LineChartView_vertical_grid_sublines_thikness
           @see #LineChartView_vertical_grid_thikness
           @see #LineChartView_vertical_values
           @see #LineChartView_vertical_values_color
           @see #LineChartView_vertical_values_size
         */
        public static final int[] LineChartView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
            0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
            0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013,
            0x7f010014, 0x7f010015
        };
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#horizontal_grid}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_horizontal_grid = 6;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#horizontal_grid_color}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_horizontal_grid_color = 8;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#horizontal_grid_step}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_horizontal_grid_step = 0;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#horizontal_grid_sublines}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_horizontal_grid_sublines = 7;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#horizontal_grid_sublines_color}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_horizontal_grid_sublines_color = 10;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#horizontal_grid_sublines_count}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_horizontal_grid_sublines_count = 2;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#horizontal_grid_sublines_thikness}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_horizontal_grid_sublines_thikness = 14;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#horizontal_grid_thikness}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_horizontal_grid_thikness = 12;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#horizontal_values}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_horizontal_values = 16;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#horizontal_values_color}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_horizontal_values_color = 18;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#horizontal_values_size}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_horizontal_values_size = 20;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#vertical_grid}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_vertical_grid = 4;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#vertical_grid_color}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_vertical_grid_color = 9;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#vertical_grid_step}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_vertical_grid_step = 1;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#vertical_grid_sublines}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_vertical_grid_sublines = 5;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#vertical_grid_sublines_color}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_vertical_grid_sublines_color = 11;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#vertical_grid_sublines_count}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_vertical_grid_sublines_count = 3;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#vertical_grid_sublines_thikness}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_vertical_grid_sublines_thikness = 15;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#vertical_grid_thikness}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_vertical_grid_thikness = 13;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#vertical_values}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_vertical_values = 17;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#vertical_values_color}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_vertical_values_color = 19;
        /**
          <p>This symbol is the offset where the {@link com.welritix.linechart.R.attr#vertical_values_size}
          attribute's value can be found in the {@link #LineChartView} array.
        */
        public static final int LineChartView_vertical_values_size = 21;
    }
}
