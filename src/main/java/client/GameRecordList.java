/*
 * Shows a read-only table of game records with a pie chart beside it, as a base that subclasses
 * fill in through the abstract hooks. The constructor fills the table through
 * checkAndReadRecordFile and fits the column widths. Only then does it create the chart, call
 * setChartSeries, reset totalGame and call setChartValue, because addPieSeries and updatePieValue
 * write into the chart. updatePieValue adds to the shared totalGame counter, which is shown in the
 * label after each value pass. Reload repeats the read, fit and value pass while keeping the
 * series, and Switch toggles the chart labels.
 */
package client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.knowm.xchart.PieChart;
import org.knowm.xchart.PieChartBuilder;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.style.PieStyler;
import org.knowm.xchart.style.Styler;

/**
 * Provide a dialog template to show game play records
 */
public abstract class GameRecordList extends JDialog {

	private JPanel contentPane;
	private JTable Record_Table;
	private JPanel panel;
	private JButton reload_btn;
	private PieChart chart;
	private XChartPanel<PieChart> chartPanel;

	private JPanel panel_1;

	/**
	 * checkAndReadRecordFile may replace this with the absolute path of another matching file, so
	 * readRecordFile should read this field rather than a copy of the constructor argument.
	 */
	protected String recordFileName;
	private JButton switch_btn;

	private JLabel total_label;
	/**
	 * Sum of every value passed to updatePieValue since the last reset to zero; it is shown as
	 * "Total: n".
	 */
	private int totalGame = 0;
	private Component horizontalGlue;
	private Component horizontalStrut;


	/**
	 * Create the dialog.
	 * @param recordFileName record file name
	 */
	protected GameRecordList(String recordFileName) {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 1200, 600);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		// This must be set before checkAndReadRecordFile runs further down; hooks called from this
		// constructor, starting with getColumnNames, run before the subclass's own field
		// initializers.
		this.recordFileName = recordFileName;

		/*Setting RecordTable*/
		String[] headerName = getColumnNames();

		/*建立table*/
		DefaultTableModel model = new DefaultTableModel(){
			// Every cell is read-only, so the table is display-only.
			public boolean isCellEditable(int row, int column){    
				return false;  
			}
		};

		/*設定欄位*/
		for (String header : headerName)
			model.addColumn(header);

		// A single centered renderer is returned for every cell, so all values show as centered
		// text whatever their column class.
		Record_Table = new JTable(model) {
			DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();
			{
				renderCenter.setHorizontalAlignment(SwingConstants.CENTER);
			}

    		public TableCellRenderer getCellRenderer(int row, int column){
				return renderCenter;
			}
		};
		Record_Table.setShowVerticalLines(false);
		Record_Table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		Record_Table.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		Record_Table.setRowHeight(30); 
		Record_Table.getTableHeader().setFont(new Font("Microsoft JhengHei", Font.BOLD, 17));

		/*Adding Table to a JScrollPane*/
		JScrollPane scrollPane = new JScrollPane(Record_Table);
		contentPane.add(scrollPane, BorderLayout.CENTER);

		/*South Layout*/
		panel = new JPanel();
		contentPane.add(panel, BorderLayout.SOUTH);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		horizontalStrut = Box.createHorizontalStrut(10);
		panel.add(horizontalStrut);

		/*建立總數標籤*/
		total_label = new JLabel("");
		panel.add(total_label);
		total_label.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		// The label shows 0 here; the real count is written at the end of the constructor.
		total_label.setText(String.format("Total: %d", totalGame));

		horizontalGlue = Box.createHorizontalGlue();
		panel.add(horizontalGlue);

		/*建立Reload按鈕*/
		reload_btn = new JButton("Reload");
		reload_btn.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		panel.add(reload_btn);

		reload_btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Re-resolves the file, which may switch to another matching file, then replaces
				// all rows and refits the widths.
				setGameRecordList(checkAndReadRecordFile());
				adjustColumnWidth();

				// reset total game count
				totalGame = 0;

				// refill the piechart series values
				setChartValue();

				// Because totalGame was zeroed before setChartValue, the label shows only the
				// reloaded sum rather than adding onto the previous one.
				total_label.setText(String.format("Total: %d", totalGame));
				chartPanel.revalidate();
				chartPanel.repaint();
				Record_Table.revalidate();
				Record_Table.repaint();
			}
		});

		/*Setting ChartView*/
		panel_1 = new JPanel();
		contentPane.add(panel_1, BorderLayout.EAST);

		GridBagLayout gbl_panel_1 = new GridBagLayout();
		// The 370 width and 330 first-row height match the chart size built below.
		gbl_panel_1.columnWidths = new int[]{370, 0};
		gbl_panel_1.rowHeights = new int[]{330, 0, 0, 0};
		gbl_panel_1.columnWeights = new double[]{0.0, Double.MIN_VALUE};
		gbl_panel_1.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		panel_1.setLayout(gbl_panel_1);

		GridBagConstraints gbc_chartPanel = new GridBagConstraints();
		gbc_chartPanel.insets = new Insets(0, 0, 5, 0);
		gbc_chartPanel.anchor = GridBagConstraints.NORTHWEST;
		gbc_chartPanel.gridx = 0;
		gbc_chartPanel.gridy = 0;

		/*Setting Switch Button*/
		switch_btn = new JButton("Switch");
		switch_btn.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		GridBagConstraints gbc_switch_btn = new GridBagConstraints();
		gbc_switch_btn.insets = new Insets(0, 0, 5, 0);
		gbc_switch_btn.gridx = 0;
		gbc_switch_btn.gridy = 1;
		panel_1.add(switch_btn, gbc_switch_btn);
		switch_btn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Value goes to Percentage, Percentage goes to Value, and any other type goes to
				// Percentage.
				switch (chart.getStyler().getAnnotationType()) {
					case Value:
						chart.getStyler().setAnnotationType(PieStyler.AnnotationType.Percentage);
						break;

					case Percentage:
						chart.getStyler().setAnnotationType(PieStyler.AnnotationType.Value);
						break;
						
					default:
						chart.getStyler().setAnnotationType(PieStyler.AnnotationType.Percentage);
						break;
				}
				chartPanel.revalidate();
				chartPanel.repaint();
			}		
		});

		// prepare record file
		setGameRecordList(checkAndReadRecordFile());
		// The chart is still null at this point, so readRecordFile must not call addPieSeries or
		// updatePieValue.
		adjustColumnWidth();

		// create piechart
		chart = new PieChartBuilder().width(370).height(330).title("Game Results").theme(Styler.ChartTheme.GGPlot2).build();
        // deriveFont keeps the theme's font family and style and changes only the size, to 18.
        chart.getStyler().setAnnotationsFont(chart.getStyler().getAnnotationsFont().deriveFont(18f));
	chart.getStyler().setLegendFont(chart.getStyler().getLegendFont().deriveFont(18f));
	chart.getStyler().setAnnotationType(PieStyler.AnnotationType.Percentage);

	// create piechart panel
	chartPanel = new XChartPanel<PieChart>(chart);
	// The chart sits in grid cell (0,0), above the Switch button in (0,1).
	panel_1.add(chartPanel, gbc_chartPanel);

	// Set chart layer data
	setChartSeries();

	chartPanel.revalidate();
	chartPanel.repaint();

	// set chart data
	totalGame = 0;
	// totalGame is zeroed first because updatePieValue only adds to it.
	setChartValue();

	// refresh swing components
	total_label.setText(String.format("Total: %d", totalGame));
	Record_Table.revalidate();
	Record_Table.repaint();
    }

	/**
	 * Set game record into table
	 * @param lists rows to show in the table
	 */
    private void setGameRecordList(List<String[]> lists) {
		// Calls removeRow(0) once per original row, since each removal shifts the remaining rows
		// up; for example, 3 rows take three removals. A null list throws a NullPointerException
		// in the add loop.
		DefaultTableModel model = (DefaultTableModel)Record_Table.getModel();

		// remove all rows
		int totalRowCount = model.getRowCount();
		for(int i = 0;i < totalRowCount;i++)
			model.removeRow(0);

		// add rows
		for(String[] row : lists)
			model.addRow(row);
    }

	/**
	 * Make column proper size
	 */
	private void adjustColumnWidth() {
		// Each column starts at its minimum width, grows to the header's preferred width, then
		// grows to the widest cell plus the intercell spacing, capped at the maximum width. For
		// example, a header of 80 and cells of 60 and 120 with spacing 1 give 121.
		for (int column = 0; column < Record_Table.getColumnCount(); column++) {   
			TableColumn tableColumn = Record_Table.getColumnModel().getColumn(column);
			int preferredWidth = tableColumn.getMinWidth();
			int maxWidth = tableColumn.getMaxWidth();

			TableCellRenderer renderer = tableColumn.getHeaderRenderer();
			if (renderer == null) {
				renderer = Record_Table.getTableHeader().getDefaultRenderer();
			}
			Component comp = renderer.getTableCellRendererComponent(Record_Table, tableColumn.getHeaderValue(), false, false, 0, 0);
			preferredWidth = Math.max(comp.getPreferredSize().width, preferredWidth);

			for (int row = 0; row < Record_Table.getRowCount(); row++) {
				TableCellRenderer cellRenderer = Record_Table.getCellRenderer(row, column);
				Component c = Record_Table.prepareRenderer(cellRenderer, row, column);
				int width = c.getPreferredSize().width + Record_Table.getIntercellSpacing().width;
				preferredWidth = Math.max(preferredWidth, width);

				// Once the cap is reached, no later row can change the result, so the scan stops.
				if (preferredWidth >= maxWidth) {
					preferredWidth = maxWidth;
					break;
				}
			}
			tableColumn.setPreferredWidth(preferredWidth);
		}
		Record_Table.repaint();
	}

	/**
	 * Plus value of specific Pie Chart series
	 * @param name Pie series name
	 * @param value value of the series, also added to the total game count
	 */
	protected void updatePieValue(String name, int value) {
		// The series must already have been added with addPieSeries; the value is also added to
		// totalGame.
		chart.updatePieSeries(name, value);
		totalGame += value;
	}

	/**
	 * Add a Pie Chart series
	 * @param name Pie series name
	 */
	protected void addPieSeries(String name) {
		// The series starts at 0 and stays empty until updatePieValue sets it.
		chart.addSeries(name, 0);
	}

	/**
	 * When the named file is missing, searches its parent directory for names starting with
	 * "Game_" and ending with ".info" and switches to the first one listFiles returns. listFiles
	 * gives no defined order, so which of several matches wins is unspecified. With no match the
	 * name is unchanged.
	 */
	private List<String[]> checkAndReadRecordFile() {
		File f = new File(this.recordFileName);
		if (!f.exists()) {
			File[] matchingFiles = f.getAbsoluteFile().getParentFile().listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.startsWith("Game_") && name.endsWith(".info");
				}
			});

			// listFiles returns null when the directory cannot be listed.
			if (matchingFiles != null && matchingFiles.length > 0)
				this.recordFileName = matchingFiles[0].getAbsolutePath();
		}
		return readRecordFile();
	}

	/**
	 * Returns one array per table row, with values in the order of getColumnNames.
	 */
	protected abstract List<String[]> readRecordFile();
	/**
	 * Called once, after the chart exists; it adds series through addPieSeries.
	 */
	protected abstract void setChartSeries();
	/**
	 * Called after totalGame is zeroed, at construction and on each Reload; it sets values through
	 * updatePieValue.
	 */
	protected abstract void setChartValue();
	/**
	 * Called once at the start of the constructor, before the table exists.
	 */
	protected abstract String[] getColumnNames();
}
