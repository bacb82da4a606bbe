/*
 * Builds and drives a Swing wizard in which the user picks a geodatabase workspace, optionally
 * picks one of its schemas, ticks layers grouped by theme and application schema, and starts
 * creating them. Three background workers do the slow work: one finds the available schemas, one
 * collects the layer list, and one creates the selected layers. The workers call back into public
 * methods here such as afterGetAvailableInspireSchemes, renderScrollerPane and afterCollectLayer.
 * Those methods share the fields availableLayers, selectedLayers and availableInspireSchemes with
 * the listeners. initUI must run before any method that touches a component, because every
 * component field stays null until then.
 */
package com.esri.a4i.soe.view.config.addin;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.common.ArcGISLocaleWrapper;
import com.esri.a4i.soe.common.LayerInfoRow;
import com.esri.a4i.soe.common.WorkspaceAnalyzer;
import com.esri.arcgis.arcmapui.IContentsView;
import com.esri.arcgis.arcmapui.IMxDocument;
import com.esri.arcgis.carto.ILayer;
import com.esri.arcgis.carto.IMap;
import com.esri.arcgis.catalog.GxDatabase;
import com.esri.arcgis.catalog.GxFilterWorkspaces;
import com.esri.arcgis.catalog.IEnumGxObject;
import com.esri.arcgis.catalog.IGxObject;
import com.esri.arcgis.catalog.IGxObjectFilter;
import com.esri.arcgis.catalogUI.GxDialog;
import com.esri.arcgis.interop.AutomationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 
 * <p> This class handles the user interactions and the ArcObjects magic.
 */
public class WizardDialog {
	
    /**
     * Localized text source; every visible string is looked up here by key, and workers reach it
     * through getMessageResources.
     */
    private MessageResources messages;
    private Logger logger;
    
    /**
     * Top-level window; created only in initUI, so setVisible, validate, toFront and similar calls
     * before that throw NullPointerException.
     */
    private JFrame wizardDialog;
    
    //layer selection area
    private JPanel layerInfoPanel;
    
    //the area for the inspire schema and its elements
    private JPanel chooseSchemaPanel;	
	
	//some references to elements that get accessed multiple times
	private JButton createBtn;
	/**
	 * Read-only display of the chosen workspace name or path; it is never enabled for typing.
	 */
	private JTextField sdeTextField;
	/**
	 * Hidden once a workspace is fixed (toggleBasedOnAnalyzer) or creation starts, so the
	 * workspace cannot change mid-run.
	 */
	private JButton loadSDEBtn;
	private JLabel gdbVersionLabel;
	/**
	 * Holds the "..." placeholder at index 0 followed by the schema names; ChooseSchemaListener
	 * treats index 0 as no choice.
	 */
	private JComboBox chooseSchema;
		
	/**
	 * Each worker reference stays non-null while its task may run, so the cancel button can stop
	 * it.
	 */
	private LogEnabledSwingWorker<Void, Void> creationWorker;
	/**
	 * Set by getLayersFromGDB and cleared by afterCollectLayer or by cancel.
	 */
	private LogEnabledSwingWorker<List<LayerInfoRow>, Void> collectLayerTask;
	/**
	 * Nulled by its own DONE listener in chooseGDBFile.
	 */
	private LogEnabledSwingWorker<Set<String>, Void> getAvailableInspireSchemesWorker;

	/**
	 * Host document; getFocusMap and getCurrentContentsView dereference it, so setDocument must be
	 * called before either.
	 */
	private IMxDocument document;
	
	//add Relations of KeySets from Catalog tables
	private Set<String> joinRelations;
	
	//the list of layers to choose from. If set to null, no layers available
	private List<LayerInfoRow> availableLayers;
	/**
	 * Filled by the schema worker through setAvailableInspireSchemes; its size (0, 1, more)
	 * selects the branch in afterGetAvailableInspireSchemes.
	 */
	private Set<String> availableInspireSchemes = new HashSet<>();
	/**
	 * Positions of ticked layers in the rendered list; the linked set keeps first-tick order and
	 * ignores a second add of the same index.
	 */
	private Set<Integer> selectedLayers = new LinkedHashSet<>();
	/**
	 * Native handle of the host main window, used as the parent of the modal workspace picker.
	 */
	private int applicationHWnd;
	/**
	 * Stays null until a workspace is known; toggleBasedOnAnalyzer and the single-schema branch
	 * read it.
	 */
	private WorkspaceAnalyzer workspaceAnalyzer;
	
	/**
	 * Passed unchanged to each layer-list worker.
	 */
	private Map<Integer, ILayer> existingInspireLayerMap;
	private JLabel layerInfoPanelTitle;

	/**
	 * Languages that get their own help page; any other host language falls back to English in
	 * ArcGisHelpMouseListener.
	 */
	private ArrayList<String> supportedUILocaleLangs = new ArrayList<String>();
	
	
	/**
	 * sets the layers to choose from
	 * @param layers
	 */
	public void setAvailableLayers(List<LayerInfoRow> layers) {
		// Stores the reference as given; null means nothing can be created, and createLayers
		// checks for it.
		availableLayers = layers;
	}
	
	/**
	 * @return the window ID of the ArcMap main app
	 */
	public int getApplicationHWnd() {
		return applicationHWnd;
	}
	

	/**
	 * Creates Wizard dialog object 
	 * @param applicationHWnd
 	 * @param messages
	 * @param joinRelations 
	 */
	public WizardDialog(int applicationHWnd, MessageResources messages, Set<String> joinRelations) {
		
		// Logger taken from the current context and later handed to every worker.
		logger = Logger.Current.get();
		this.applicationHWnd = applicationHWnd;
		this.messages = messages;
		
		this.joinRelations = joinRelations;

		// Comparison in the help listener lowercases the host language, so these entries must stay
		// lowercase.
		supportedUILocaleLangs.add("en");
		supportedUILocaleLangs.add("es");
		supportedUILocaleLangs.add("de");
		supportedUILocaleLangs.add("fr");
	}
	
	public void setVisible(boolean visible) {
		// Throws NullPointerException if initUI has not run yet.
		wizardDialog.setVisible(visible);
	}

	public boolean isVisible() {
		return wizardDialog.isVisible();
	}
	
	public Set<String> getJoinRelations() {		
		return joinRelations;	
	}
	
	/**
	 * just call when nothing else is added
	 */	
	public void emptyLayerPanel() {	
		// Removes progress bars, errors and checkboxes alike; validate then recomputes the layout
		// so the removal shows at once.
		layerInfoPanel.removeAll();
		wizardDialog.validate();
	}
	
	/**
	 * build the dialog UI
	 */
	public void initUI() {
		// Each section below is added with gridwidth 0, which is GridBagConstraints.REMAINDER, so
		// each section ends its row and they stack vertically in this order.
		wizardDialog = new JFrame();
		wizardDialog.setIconImage(new ImageIcon(getClass().getResource("/images/ico.png")).getImage());
		// Fixed starting size; setOptimalLocation reads it to center the window.
		wizardDialog.setSize(870, 600);
		wizardDialog.setTitle(getLocalizedMessage("wizard.dialog.title"));
		wizardDialog.setLayout(new GridBagLayout());
		
		//upper panel
		wizardDialog.add(createHeading(), gridBagConstraint(0, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, null));
		
		//GDB selection
		wizardDialog.add(createGDBSelectionPanel(), gridBagConstraint(0, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, new Insets(5, 5, 5, 5)));

		//Choose Schema panel - shown conditionally		
		wizardDialog.add(createChooseSchemaPanel(), gridBagConstraint(0, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, new Insets(5, 5, 5, 5)));

		//middle panel
		wizardDialog.add(createLayerSelectionPanel(), gridBagConstraint(0, 1, 1d, 1d, GridBagConstraints.BOTH, GridBagConstraints.WEST, new Insets(5, 5, 5, 5)));
		
		
		//buttons to cancel and create the selected content
		wizardDialog.add(createButtonPanel(), gridBagConstraint(0, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, new Insets(5, 5, 5, 5)));
	}

	/**
	 * the upper panel
	 * @return
	 */
	private Component createHeading() {

		// Outer panel stacks the white header strip above the wrapped description text.
		JPanel panel = new JPanel(new GridBagLayout());
		
		JPanel headerPanel = new JPanel(new GridBagLayout());
		headerPanel.setBackground(Color.WHITE);
		headerPanel.setOpaque(true);		
		JLabel label = new JLabel(new ImageIcon(getClass().getResource("/images/arcgis4inspire.png")));
		headerPanel.add(label, gridBagConstraint(1, 1, 0d, 0d, GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(3, 5, 3, 0)));	
		// Version comes from the package manifest; see getA4IVersionString.
		label = new JLabel("Version " + getA4IVersionString());
		label.setForeground(Color.decode("#023A73"));
		// Example: a 12 pt base font gives (int)(12 * 0.9) = 10 pt.
		int fontSize = (int)(label.getFont().getSize() * 0.9);
		label.setFont(new Font(label.getFont().getName(), Font.PLAIN, fontSize));
		headerPanel.add(label, gridBagConstraint(2, 1, 1d, 0d, GridBagConstraints.BOTH, GridBagConstraints.WEST, new Insets(0, 10, 0, 0)));	
		
		panel.add(headerPanel, gridBagConstraint(0, 1, 1d, 0d, GridBagConstraints.BOTH, GridBagConstraints.WEST, null));	
		
		label = new JLabel(getLocalizedMessage("wizard.dialog.help"));
		label.setForeground(Color.decode("#023A73"));
		int hlpfontSize = (int)(label.getFont().getSize() * 0.9);
		label.setFont(new Font(label.getFont().getName(), Font.BOLD , hlpfontSize));
		// Added last with gridwidth REMAINDER and a left inset of 300, so the help label closes
		// the header row after the logo and version label.
		headerPanel.add(label, gridBagConstraint(0, 1, 1d, 0d, GridBagConstraints.BOTH, GridBagConstraints.NORTHEAST, new Insets(0, 300, 0, 0)));
		// Clicking the label opens the help page in the desktop browser.
		label.addMouseListener(new ArcGisHelpMouseListener());
		
		// Read-only, transparent, word-wrapped text area used as a multi-line label.
		JTextArea desc = new JTextArea(getLocalizedMessage("wizard.dialog.abstract"));
		desc.setFont(wizardDialog.getFont());
		desc.setEditable(false);
		desc.setOpaque(false); 
		desc.setWrapStyleWord(true);
		desc.setLineWrap(true);
		panel.add(desc, gridBagConstraint(0, 1, 1d, 0d, GridBagConstraints.BOTH, GridBagConstraints.WEST, new Insets(8, 5, 2, 5)));	
		
		return panel;		
	}

	/**
	 * The bottom button panel
	 * @return
	 */
	private Component createButtonPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		
		// Empty label with weightx 1 soaks up spare width, pushing both buttons to the right edge.
		panel.add(new JLabel(), gridBagConstraint(1, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, null));	
		createBtn = new JButton(getLocalizedMessage("wizard.dialog.btn.create"));
		// Stays disabled until afterCollectLayer has shown a layer list.
		createBtn.setEnabled(false);
		createBtn.addActionListener(new ActionListener() {		
			
			public void actionPerformed(ActionEvent e) {
				createLayers();
			}			
		});
		
		panel.add(createBtn, gridBagConstraint(2, 1, 0d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, null));	
		
		JButton cancelbtn = new JButton(getLocalizedMessage("wizard.dialog.btn.cancel"));
		cancelbtn.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// Hides the window first; then each worker that may be running is cancelled with
				// interruption.
				wizardDialog.setVisible(false);
				if (collectLayerTask != null) {
					collectLayerTask.cancel(true);
					collectLayerTask = null;
					// Drops the partly built progress or layer view so a reopened dialog does not
					// show it.
					layerInfoPanel.removeAll();
				}
				if (creationWorker != null) {
					creationWorker.cancel(true);
					creationWorker = null;
				}
				if (getAvailableInspireSchemesWorker != null) {
					getAvailableInspireSchemesWorker.cancel(true);
					layerInfoPanel.removeAll();
				}
			}
		});
		panel.add(cancelbtn, gridBagConstraint(0, 1, 0d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, null));	
		return panel;
	}
	
	private void createLayers() {
		// With no list or no ticked layer there is nothing to create, so the button only closes
		// the window.
		if (availableLayers == null || availableLayers.size() == 0 || selectedLayers.size() == 0) {
			setVisible(false);
		}
		else {
			// Locks workspace and schema choice while creation runs.
			loadSDEBtn.setVisible(false);
			chooseSchema.setEnabled(false);
			emptyLayerPanel();
			
			JProgressBar progressBar = new JProgressBar();
			String updateString = getLocalizedMessage("wizard.dialog.layers.increation");
			// Fills the message placeholder with an empty value so the bar shows the base text
			// before the first progress event.
			progressBar.setString(MessageFormat.format(updateString, ""));
			progressBar.setStringPainted(true);
			progressBar.setValue(0);
			progressBar.setPreferredSize(new Dimension(120, 25));
			bringUp(progressBar);
			
			//setup creation background task
			creationWorker = new CreateLayerSwingWorker(this, selectedLayers, availableLayers);
			creationWorker.setLogger(logger);
						
			//spawn it
			creationWorker.execute();
			// Forwards the worker's progress and progressString events to the bar; see
			// CreateLayerWorkerChangeListener.
			creationWorker.addPropertyChangeListener(new CreateLayerWorkerChangeListener(this, progressBar, updateString));
			// Prevents a second creation run while this one is active.
			createBtn.setEnabled(false);
		}
	}

	/**
	 * the layer selection area
	 * @return
	 */
	private Component createLayerSelectionPanel() {

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(true);
		
		//panel heading
		layerInfoPanelTitle = new JLabel(getLocalizedMessage("wizard.dialog.layers.title"));
		// Title takes one cell; the version label, added next with gridwidth REMAINDER, ends the
		// same row.
		panel.add(layerInfoPanelTitle, gridBagConstraint(1, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, new Insets(0, 0, 5 , 0)));
	
		//panel for GDB version info
		gdbVersionLabel = new JLabel("");
		// Starts empty; setInspireGdbVersion fills it once the version is known.
		panel.add(gdbVersionLabel, gridBagConstraint(0, 1, 1d, 0d, GridBagConstraints.NORTHEAST, GridBagConstraints.EAST, new Insets(0, 0, 5 , 0)));
		
		layerInfoPanel = new JPanel(new GridBagLayout());
		// weighty 1 and fill BOTH give this panel all spare height, since the progress bars,
		// errors and checkbox lists are placed inside it.
		panel.add(layerInfoPanel, gridBagConstraint(0, 1, 1d, 1d, GridBagConstraints.BOTH, GridBagConstraints.CENTER, null));
		
		return panel;
	}

	private Component createGDBSelectionPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(true);
		
		//description saying what to do here
		panel.add(new JLabel(getLocalizedMessage("wizard.dialog.sde.title")), gridBagConstraint(0, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, new Insets(2, 0, 5 , 0)));
		// Row layout: the title has its own row, then label (width 1), text field (width 2, takes
		// spare width) and load button (REMAINDER).
		panel.add(new JLabel(getLocalizedMessage("wizard.dialog.sde.label")), gridBagConstraint(1, 1, 0d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, null));

		sdeTextField = new JTextField();
		// Shows the chosen workspace only; text comes from chooseGDBFile or toggleBasedOnAnalyzer.
		sdeTextField.setEnabled(false);
		panel.add(sdeTextField, gridBagConstraint(2, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, null));
		
		//button to pick the GDB; the chosen path is shown in the text field
		loadSDEBtn = new JButton(new ImageIcon(getClass().getResource("/images/btn_load.png")));
		// Fixed 22x21 size keeps the icon button small next to the text field.
		loadSDEBtn.setPreferredSize(new Dimension(22, 21));
		loadSDEBtn.addActionListener(new OpenGDBButtonListener());
		panel.add(loadSDEBtn, gridBagConstraint(0, 1, 0d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, null));

		return panel;	
	}

	private Component createChooseSchemaPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(true);
		// Inner panel is kept in a field so its visibility can be toggled; the outer wrapper keeps
		// the row in the layout.
		chooseSchemaPanel = new JPanel(new GridBagLayout());
		chooseSchemaPanel.add(new JLabel(getLocalizedMessage("wizard.dialog.schema.choose")), gridBagConstraint(1, 1, 0d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, null));
		chooseSchema = new JComboBox<>();
		chooseSchemaPanel.add(chooseSchema, gridBagConstraint(2, 1, 1d, 0d, GridBagConstraints.NONE, GridBagConstraints.WEST, null));
		panel.add(chooseSchemaPanel, gridBagConstraint(0, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, new Insets(2, 0, 5 , 0)));
		// Hidden until afterGetAvailableInspireSchemes finds more than one schema.
		chooseSchemaPanel.setVisible(false);
		return panel;
	}

	private class OpenGDBButtonListener implements ActionListener {		
		/**
		 * Guard against re-entry: while chooseGDBFile is still running a second action event is
		 * ignored, and finally clears the flag even if the call throws.
		 */
		boolean m_open = false;				
		public void actionPerformed(ActionEvent e) {
			if (!m_open) {
				m_open = true;					
				try {
					chooseGDBFile(sdeTextField);
				}
				finally {
					m_open = false;
				}
			}
		}
	}
	
	private class ChooseSchemaListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// Combo boxes fire DESELECTED for the old item and SELECTED for the new one, so only
			// SELECTED triggers a reload.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Clears the previous layer list before the new schema is loaded or the warning
				// shown.
				emptyLayerPanel();
				// Index 0 is the "..." placeholder, so the user is warned and no layers are
				// loaded.
				if (chooseSchema.getSelectedIndex() == 0) {
					JOptionPane.showMessageDialog(wizardDialog, getLocalizedMessage("wizard.dialog.schema.no.selection.message"), getLocalizedMessage("wizard.dialog.schema.no.selection.title"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				String selectedSchema = String.valueOf(chooseSchema.getSelectedItem());

				try {
					getLayersFromGDB(selectedSchema);
				} catch (IOException e1) {
					logger.error("Error getting layers from {0} with schema {1}", sdeTextField, selectedSchema);
				}
			}
		}		
	}
	
	/**
	 * starts collecting the layers of the given schema in the background
	 * @param selectedSchema
	 * @throws IOException
	 */
	protected void getLayersFromGDB(String selectedSchema) throws IOException {

		// Doubled single quotes are MessageFormat's escape for one literal quote around the schema
		// name.
		logger.debug(MessageFormat.format("getLayersFromGDB, schema ''{0}''", selectedSchema));

		String updateString = getLocalizedMessage("wizard.dialog.sde.opening");
		// Resets the list and the ticked indices so positions from an earlier schema cannot be
		// mixed with the new list.
		clearAvailableLayers();
		clearSelectedLayers();
		beforeCollectLayers();				
		LogEnabledSwingWorker<List<LayerInfoRow>, Void> futureRendering = new GetLayerListSwingWorker(this, selectedSchema, existingInspireLayerMap);
		futureRendering.setLogger(logger);
		// createProgressBar also empties the layer panel, so the bar replaces any earlier content.
		futureRendering.addPropertyChangeListener(new GetLayerListWorkerChangeListener(createProgressBar(updateString), updateString));		
		//spawn
		futureRendering.execute();
		
		// Stored so the cancel button can stop the collection.
		setFutureRenderingAfterCollectLayers(futureRendering);
	}
	
	/**
	 * Relays creation-worker events to the progress bar; unlike GetLayerListWorkerChangeListener
	 * it reaches the dialog through the reference it is given.
	 */
	private class CreateLayerWorkerChangeListener implements PropertyChangeListener {
		
		private final JProgressBar progBar;
		private final String updateString;
		private WizardDialog dialog;
		
		public CreateLayerWorkerChangeListener(WizardDialog dialog, JProgressBar progBar, String updateString) {
			this.dialog = dialog;
			this.progBar = progBar;
			this.updateString = updateString;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// The progress property is the worker's 0 to 100 value; the unboxing cast assumes an
			// Integer.
			if (evt.getPropertyName().equals("progress")) {
				progBar.setValue((Integer)evt.getNewValue());
			} else if (evt.getPropertyName().equals("progressString")) {
				// progressString events put the worker's text into the update message through
				// MessageUtil.formatMessage.
				progBar.setString(MessageUtil.formatMessage(updateString, evt.getNewValue()));
			}
			// Runs on every event, including state changes, so the dialog repaints and stays in
			// front.
			dialog.validate();					
			dialog.toFront();					
		}
	}

	/**
	 * Same relay as CreateLayerWorkerChangeListener but calls the outer validate and toFront
	 * directly.
	 */
	private class GetLayerListWorkerChangeListener implements PropertyChangeListener {
		
		private final JProgressBar progBar;
		private final String updateString;
		
		public GetLayerListWorkerChangeListener(JProgressBar progBar, String updateString) {
			this.progBar = progBar;
			this.updateString = updateString;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("progress")) {
				progBar.setValue((Integer)evt.getNewValue());
			} else if (evt.getPropertyName().equals("progressString")) {
				progBar.setString(MessageUtil.formatMessage(updateString, evt.getNewValue()));
			}
			validate();					
			toFront();					
		}
	}

	
	/**
	 * Same as gridBagConstraint but also fixes the column through gridx instead of leaving it
	 * RELATIVE.
	 */
	public GridBagConstraints gridBagConstraint2(int ax, int gw, int gh, double wx, double wy, int fill, int anchor, Insets insets) {
		GridBagConstraints cons = new GridBagConstraints();
		cons.gridx = ax;
		cons.gridwidth = gw;
		cons.gridheight = gh;
		cons.weightx = wx;
		cons.weighty = wy;
		cons.fill = fill;
		cons.anchor = anchor;
		// Null insets become a zero inset, so callers may pass null for no margin.
		cons.insets = insets == null ? new Insets(0, 0, 0, 0) : insets;
		return cons;
	}
	
	/**
	 * helper method for grid bag layout constraints
	 * @param gw
	 * @param gh
	 * @param wx
	 * @param wy
	 * @param fill
	 * @param anchor
	 * @param insets
	 * @return
	 */
	public GridBagConstraints gridBagConstraint(int gw, int gh, double wx, double wy, int fill, int anchor, Insets insets) {
		// gridx and gridy stay RELATIVE, so position comes from add order; a gridwidth of 0
		// (REMAINDER) ends the row and the next component starts a new one.
		GridBagConstraints cons = new GridBagConstraints();
		cons.gridwidth = gw;
		cons.gridheight = gh;
		cons.weightx = wx;
		cons.weighty = wy;
		cons.fill = fill;
		cons.anchor = anchor;
		cons.insets = insets == null ? new Insets(0, 0, 0, 0) : insets;
		return cons;
	}
	
	
	
	/**
	 * shows the progress bar in the layer panel and puts the dialog on top
	 */
	public void bringUp(JProgressBar progBar) {
		// Bar takes its natural height; the empty label below it has weighty 1, takes the spare
		// height and keeps the bar at the top.
		layerInfoPanel.add(progBar, gridBagConstraint(0, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, null));
		layerInfoPanel.add(new JLabel(""), gridBagConstraint(0, 1, 1d, 1d, GridBagConstraints.BOTH, GridBagConstraints.CENTER, null));
		// Marks the panel stale so the validate call on the frame lays out the newly added bar.
		layerInfoPanel.invalidate();
		wizardDialog.validate();
		toFront();
	}
	
	public void toFront() {
		wizardDialog.toFront();		
	}
	
	public void toBack() {
		wizardDialog.toBack();		
	}	
	
	private String getLocalizedMessage(String key, Object... params) {
		// Passes a null first argument and forwards params for placeholders such as the version in
		// setInspireGdbVersion.
		return messages.getMessage(null, key, params);
	}
	
	public void setOptimalLocation() {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		logger.debug("screen size: {0}", dim);
		
		// Centers on the primary screen; example: a 1920x1080 screen and the 870x600 frame give x
		// = 960 - 435 = 525 and y = 540 - 300 = 240.
		int x = (int)(dim.getWidth() / 2) - (wizardDialog.getWidth() / 2);
		int y = (int)(dim.getHeight() / 2) - (wizardDialog.getHeight() / 2);
		// Coordinates are logged as strings so the logger's pattern does not apply number
		// formatting to them.
		logger.debug("position on screen: x:{0} y:{1}", String.valueOf(x), String.valueOf(y));
		wizardDialog.setLocation(x, y);
	}

	public void validate() {
		wizardDialog.validate();
	}

	/**
	 * with a known workspace the GDB can no longer be changed
	 * @throws IOException
	 */
	public void toggleBasedOnAnalyzer() throws IOException {
		// A known workspace shows its path and locks the load button and schema combo; without one
		// both are enabled again.
		if (workspaceAnalyzer != null) {
			sdeTextField.setText(workspaceAnalyzer.getWorkspace().getPathName());
			loadSDEBtn.setVisible(false);
			chooseSchema.setEnabled(false);
		}
		else {
			loadSDEBtn.setVisible(true);
			chooseSchema.setEnabled(true);
		}
	}

	public void createErrorOnLayerPanel(String text) {
		// Read-only wrapping text area; it is added to whatever the layer panel already holds, so
		// call emptyLayerPanel first to show it alone.
		JTextArea errorPane = new JTextArea(text);
		errorPane.setEditable(false);
		errorPane.setOpaque(false);
		errorPane.setLineWrap(true);
		errorPane.setWrapStyleWord(true);
		layerInfoPanel.add(errorPane, gridBagConstraint(0, 1, 1d, 1d, GridBagConstraints.BOTH, GridBagConstraints.CENTER, null));
	}
			
	private void chooseGDBFile(JTextField sdeTextField) {				
		try 
		{
			
			//Initialize the GxDialog.
			GxDialog fileDialog = new GxDialog();

			//Add a filter for the workspace type you want to see.
			IGxObjectFilter filter = new GxFilterWorkspaces(); 		
			// The second argument makes the workspace filter the default selection in the picker.
			fileDialog.addFilter(filter, true); 
	
			// One-element array used as an out parameter; doModalOpen fills slot 0 with the
			// selection when it returns true.
			IEnumGxObject[] result = new IEnumGxObject[1]; 	
			fileDialog.setAllowMultiSelect(false);

			// Sends this frame back so the picker, parented to the host window, is not covered by
			// it.
			toBack();
			
			//Show the dialog and use the returned result.    
			if (fileDialog.doModalOpen(applicationHWnd, result)) {   
				toFront();	//was behind ArcMap!
		
				// Rewinds the enumeration so next() returns the first (and, with multi-select off,
				// only) selected object.
				result[0].reset(); //rewinds on first element
				GxDatabase database = new GxDatabase(result[0].next());
	
				//building the string simple way
				String label = database.getWorkspaceName().getBrowseName();
				logger.debug("select file '{0}'", label);
				sdeTextField.setText(label);
				
				//empty irrelevant work
	            layerInfoPanel.removeAll();
	            // A new workspace invalidates any earlier schema choice, so the schema row is
	            // hidden until the new search completes.
	            chooseSchemaPanel.setVisible(false);
	        	layerInfoPanelTitle.setText(getLocalizedMessage("wizard.dialog.layers.title"));
				
	        	final JFrame progressBarDialog = createProgressBarDialog();
	        	// Separate always-on-top frame shown while the schema search runs; it is disposed
	        	// when the worker reaches DONE.
	        	progressBarDialog.setVisible(true);
	        	
				// The worker gets this dialog and the chosen database and is expected to report
				// back through afterGetAvailableInspireSchemes.
				getAvailableInspireSchemesWorker = new GetAvailableInspireSchemesSwingWorker(this, database);
				getAvailableInspireSchemesWorker.setLogger(logger);
				getAvailableInspireSchemesWorker.addPropertyChangeListener(new PropertyChangeListener() {
					
					public void propertyChange(PropertyChangeEvent evt) {
						// SwingWorker fires "state" when it starts and when it finishes, both handed
						// on later to the event thread (the worker may be done by then), so only the
						// event with the new state DONE clears the field and closes the search frame.
						if ("state".equalsIgnoreCase(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE) {
							getAvailableInspireSchemesWorker = null;
							progressBarDialog.dispose();
						}
					}
				});
				getAvailableInspireSchemesWorker.execute();
			}
			// Runs whether the user confirmed or cancelled the picker, undoing the toBack above.
			toFront();	
		}
		catch (Exception ex) { 
			// Any failure in the picker or in starting the search is logged only; the dialog stays
			// as it was.
			logger.error("Error opening file dialog! Msg: {0}", ex);
		} 				
	}		
	
	/**
	 * Builds a small non-resizable frame with an indeterminate bar over the localized search text;
	 * the caller shows and disposes it.
	 */
	private JFrame createProgressBarDialog() {
		
		final JPanel basicPanel = new JPanel();
		basicPanel.setLayout(new BorderLayout());
		basicPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		JPanel progressBarPanel = new JPanel();
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);		
		progressBarPanel.add(progressBar);

		JLabel label = new JLabel();
		label.setText(getLocalizedMessage("wizard.dialog.schema.search"));
				
		basicPanel.add(progressBarPanel, BorderLayout.NORTH);
		basicPanel.add(label, BorderLayout.CENTER);
		
		JFrame frame = new JFrame();
		frame.setIconImage(new ImageIcon(getClass().getResource("/images/ico.png")).getImage());
		frame.setResizable(false);
		frame.setContentPane(basicPanel);
		frame.setLocationRelativeTo(wizardDialog);
		// Closing this frame with the window button only disposes it; the search worker keeps
		// running.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setAlwaysOnTop(true);
		
		return frame;	
	}

	/**
	 * helper for debug
	 * @param o
	 * @throws AutomationException
	 * @throws IOException
	 */
	private void logGxObject(IGxObject o) throws AutomationException, IOException {		
		logger.debug("fullname: {0}", o.getFullName());
		logger.debug("internal object name: {0}", o.getInternalObjectName().getNameString()); 		
		logger.debug("basename: {0}", o.getBaseName()); 		
		logger.debug("category: {0}", o.getCategory());
		logger.debug("name: {0}", o.getName());
	}

	public void setFutureRenderingAfterCollectLayers(LogEnabledSwingWorker<List<LayerInfoRow>, Void> futureRendering) {
		// Records the running layer-list worker so cancel can reach it.
		collectLayerTask = futureRendering;
	}

	public void beforeCollectLayers() {
		// Create stays disabled until afterCollectLayer enables it for the new list.
		createBtn.setEnabled(false);
		layerInfoPanel.invalidate();
		wizardDialog.validate();
	}

	public void afterGetAvailableInspireSchemes() {
		
		// No schemas: layers are loaded with an empty schema name.
		if (availableInspireSchemes.isEmpty()) {
			try {
	        	layerInfoPanelTitle.setText(getLocalizedMessage("wizard.dialog.layers.title"));
				getLayersFromGDB("");
			} catch (IOException e1) {
				logger.error("Error getting layers from {0}", sdeTextField);
			}			
		}
		else if (availableInspireSchemes.size() > 1) {
			// Listeners are removed before items are added because adding the first item to an
			// empty combo selects it and would fire ChooseSchemaListener; exactly one listener is
			// added back after filling.
			chooseSchema.removeAllItems();
			for (ItemListener itemListener : chooseSchema.getItemListeners()) {
				chooseSchema.removeItemListener(itemListener);
			}
			chooseSchema.addItem("...");
			for (String scheme : availableInspireSchemes ) {					
				chooseSchema.addItem(scheme);					
			}
			// Width is the larger of the widest item text (see getWidestLengthOfChooseSchema) and
			// the current preferred width; height matches the text field so the rows line up.
			chooseSchema.setPreferredSize(new Dimension(Math.max(getWidestLengthOfChooseSchema(),chooseSchema.getPreferredSize().width), sdeTextField.getPreferredSize().height));
			chooseSchema.addItemListener(new ChooseSchemaListener());
        	layerInfoPanelTitle.setText(getLocalizedMessage("wizard.dialog.layers.title.third"));
			chooseSchemaPanel.setVisible(true);
			// The user must pick a schema, which loads a list, before create is enabled.
			createBtn.setEnabled(false);
		}
		else {
			try {
	        	layerInfoPanelTitle.setText(getLocalizedMessage("wizard.dialog.layers.title"));
				// Exactly one schema: when it equals the connected user's name, ignoring case, an
				// empty schema name is passed, otherwise the schema name itself; workspaceAnalyzer
				// must be set at this point.
				String singleSchema = availableInspireSchemes.iterator().next();
				String connectedUser = workspaceAnalyzer.getWorkspace().getConnectedUser();
				if (singleSchema.equalsIgnoreCase(connectedUser)) {
					getLayersFromGDB("");
				}
				else {
					getLayersFromGDB(singleSchema);
				}		
			} catch (IOException e1) {
				logger.error("Error getting layers from {0}", sdeTextField);
			}
		}
	}

	/**
	 * Returns the pixel width of the widest item text plus 10; example: items of 12 and 40 pixels
	 * give 50.
	 */
	private int getWidestLengthOfChooseSchema() {
		 Font   font          = chooseSchema.getFont();
		    FontMetrics metrics       = chooseSchema.getFontMetrics(font);
		    int  widest       = 0;
		    for (int i = 0;  i < chooseSchema.getItemCount();  i++) {
		      Object item      = chooseSchema.getItemAt(i);
		      int  lineWidth  = metrics.stringWidth(item.toString());
		      widest = Math.max(widest, lineWidth);
		    }
		return    widest +10;
	}

	public void afterCollectLayer() {

		// Lays out the list the worker rendered before create is enabled.
		wizardDialog.validate();;	
		// Clearing the reference means a later cancel no longer tries to stop the finished task.
		collectLayerTask = null;;		
		createBtn.setEnabled(true);
	}

	public SwingWorker<List<LayerInfoRow>, Void> getCollectLayerTask() {
		return collectLayerTask;
	}
	
	public SwingWorker<Void, Void> getCreationWorker() {
		return creationWorker;
	}
	
	public void setCreationWorker(LogEnabledSwingWorker<Void, Void> m_creationWorker) {
		this.creationWorker = m_creationWorker;
	}

	public void setInspireGdbVersion(String gdbVersion) {
		// The version becomes the message's placeholder argument.
		gdbVersionLabel.setText(getLocalizedMessage("wizard.dialog.layers.gdbVersion", gdbVersion));
	}

	public void displayError(List<String> errorLayers) {
		// The list is formatted into the message through its toString.
		JOptionPane.showMessageDialog(wizardDialog, getLocalizedMessage("wizard.dialog.layers.error.unknown", errorLayers), "Error", JOptionPane.ERROR_MESSAGE);
	}

	
	public void setWorkspaceAnalyzer(WorkspaceAnalyzer workspaceAnalyzer) {
		this.workspaceAnalyzer = workspaceAnalyzer;
	}

	public void clearSelectedLayers() {
		// Clears in place, so any holder of the same set sees it emptied.
		selectedLayers.clear();
	}

	public void clearAvailableLayers() {
		availableLayers = null;
	}

	public void addSelectedLayer(int layerIndex) {
		selectedLayers.add(layerIndex);
	}

	public void removeSelectedLayer(int layerIndex) {
		// Set.remove takes an Object, so the int is boxed and removed by value, not by position.
		selectedLayers.remove(layerIndex);
	}

	public Map<Integer, ILayer> getExistingInspireLayerMap() {
		return existingInspireLayerMap;
	}

	public void setExistingInspireLayerMap(Map<Integer, ILayer> existingInspireLayerMap) {
		this.existingInspireLayerMap = existingInspireLayerMap;
	}

	public MessageResources getMessageResources() {
		return messages;
	}

	public IMap getFocusMap() throws IOException {		
		return document.getFocusMap();
	}

	public WorkspaceAnalyzer getWorkspaceAnalyzer() {
		return workspaceAnalyzer;
	}

	public void setDocument(IMxDocument document) {
		this.document = document;
	}

	public IContentsView getCurrentContentsView() throws IOException {
		return document.getCurrentContentsView();
	}
		
	private class ArcGisHelpMouseListener implements MouseListener {

		/**
		 * Opens the localized help page in the system browser; on a platform without Desktop
		 * support only an info line is logged.
		 */
		@Override
		public void mouseClicked(MouseEvent e) 
		{
			if (Desktop.isDesktopSupported()) 
			{
				String link = null;
				try 
				{
					link = getLocalizedMessage("wizard.dialog.help.link");
					// A non-blank configured link wins and is used trimmed.
					if (link != null && link.trim().length()>0) {
						link = link.trim();
					}
					else {
						Locale agsLocale = new ArcGISLocaleWrapper().getLocale();
						String localeLang = agsLocale.getLanguage();
						// Otherwise the host locale language picks the page when it is in
						// supportedUILocaleLangs; any other or empty language falls back to
						// English.
						if (localeLang != null && localeLang.length() > 0 && supportedUILocaleLangs.contains(localeLang.toLowerCase())) {
							link = "http://help.vendor.example/"+localeLang+"/arcgis-for-inspire";
						}
						else {
							link = "http://help.vendor.example/en/arcgis-for-inspire";
						}
					}
				    // A malformed link raises URISyntaxException and a browser failure raises
				    // IOException; both are logged and the click does nothing.
				    Desktop.getDesktop().browse(new URI(link));
				} 
				catch (URISyntaxException e1) {
					logger.error("Could not convert {0} to an URI.", link);
				} 
				catch (IOException ioe) {
					logger.error("Could not browse to {0}.", link);
				}
			}
			else {
				logger.info("Desktop is not supported.");
			}
		}

		@Override
		public void mousePressed(MouseEvent arg0) { }

		@Override
		public void mouseReleased(MouseEvent arg0) { }

		@Override
		public void mouseEntered(MouseEvent arg0) { }

		@Override
		public void mouseExited(MouseEvent arg0) { }		
	}

	public void setAvailableInspireSchemes(Set<String> availableSchemes) {
		// Replaces the set by reference; afterGetAvailableInspireSchemes reads whichever set was
		// stored last.
		availableInspireSchemes = availableSchemes;
	}

	public void clearAvailableInspireSchemes() {
		// Clears the current set in place rather than replacing it.
		availableInspireSchemes.clear();		
	}
	
	private String getA4IVersionString() {
		// Reads Implementation-Version from the package manifest, which is null when the classes
		// are not loaded from a jar carrying that attribute.
		String version = this.getClass().getPackage().getImplementationVersion();
		if (version == null) {
			version = "- unknown -";
		}
		return version;		
	}	
	
	protected JProgressBar createProgressBar(String updateString) {
		JProgressBar progBar = new JProgressBar();
		// Empty argument fills the text placeholder until the first progressString event arrives.
		progBar.setString(MessageFormat.format(updateString, ""));
	    progBar.setStringPainted(true);
	    progBar.setValue(0);
	    progBar.setPreferredSize(new Dimension(120, 25));
	    // Empties the layer panel first, so the bar and its filler label become the only content.
	    emptyLayerPanel();
	    layerInfoPanel.add(progBar, gridBagConstraint(0, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, null));	    
	    layerInfoPanel.add(new JLabel(""), gridBagConstraint(0, 1, 1d, 1d, GridBagConstraints.BOTH, GridBagConstraints.CENTER, null));
		return progBar;
	}		

	protected JPanel createScrollerPane() {
		
		JPanel checkBoxGroupPanel = new JPanel(new GridBagLayout());		
		// The returned inner panel scrolls inside the layer panel and receives the theme groups.
		JScrollPane scroller = new JScrollPane(checkBoxGroupPanel);
	    scroller.getVerticalScrollBar().setUnitIncrement(21); //approx single line by trial and error
		layerInfoPanel.add(scroller, gridBagConstraint(0, 1, 1d, 1d, GridBagConstraints.BOTH, GridBagConstraints.WEST, null));
		
		return checkBoxGroupPanel;
	}
	
	/**
	 * Expects layers ordered so that equal themes, and equal application schemas within a theme,
	 * are consecutive; each change of value opens a new bordered group. Example: themes/schemas
	 * A/x, A/x, A/y, B/y give theme A with box x (two checkboxes) and box y (one), then theme B
	 * with box y.
	 */
	public void renderScrollerPane(List<LayerInfoRow> layers) {
		JPanel checkBoxThemePanel = null;
		JPanel checkBoxPanel = null;
		String currentAppSchema = "";
		String currentTheme = "";
		int columns = 2; //number of columns in the layer panel
		int i = 0;
		int layerIndex = 0;
		// Checkboxes of the current theme; its select-all box toggles this list.
		List<JCheckBox> currentThemeCheckBoxes = null; 

		JPanel checkBoxGroupPanel = createScrollerPane();
		
		boolean isNewTheme = false;
	    for (LayerInfoRow layer : layers) {	 	    	
	    	// A theme change starts a new theme panel and a new checkbox list, and forces a new
	    	// schema box below even if the schema name repeats.
	    	if (!currentTheme.equals(layer.getTheme())) {
	    		isNewTheme = true;
		    	currentTheme = layer.getTheme();
		    	checkBoxThemePanel = new JPanel(new GridBagLayout());
		    	
		    	//draw a top line border with the theme title
		    	String themeName = layer.getThemeTranslated(messages);
		    	// Translations with the "???" prefix are treated as missing and reported on
		    	// standard output; the text is still shown.
		    	if (themeName.startsWith("???")) {
		    		System.out.println("[THEME] Missing translation for :" + layer.getTheme());
		    	}
		    	// Formatting with "{0}" inserts the name as is, without applying MessageFormat
		    	// rules to its content.
		    	TitledBorder themeBorder = BorderFactory.createTitledBorder(MessageFormat.format("{0}", themeName));
	    		themeBorder.setTitlePosition(TitledBorder.LEFT);	    		
		    	// Only a one-pixel top line is drawn, so the theme title reads as a separator
		    	// rather than a full box.
		    	themeBorder.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));		    	
		    	// Example: a 12 pt title font becomes (int)(12 * 1.3) = 15 pt.
		    	themeBorder.setTitleFont(new Font(themeBorder.getTitleFont().getFontName(), themeBorder.getTitleFont().getStyle(), (int) (themeBorder.getTitleFont().getSize() * 1.3)));
		    	checkBoxThemePanel.setBorder(themeBorder);
		    	currentThemeCheckBoxes = new ArrayList<JCheckBox>();
		    	final List<JCheckBox> allLayersBoxes = currentThemeCheckBoxes;		    	
		    	//add select-all checkbox for current theme
		    	JCheckBox allLayersBox = new JCheckBox(getLocalizedMessage("wizard.dialog.layers.select.all"));
		    	allLayersBox.addActionListener(new AllLayersActionListener(allLayersBoxes));
		    	checkBoxThemePanel.add( allLayersBox, gridBagConstraint(0, 1, 1d, 1d, GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets( 0, 0, 0 , 0)) );
		    	checkBoxGroupPanel.add( checkBoxThemePanel, gridBagConstraint(0, 1, 1d, 1d, GridBagConstraints.BOTH, GridBagConstraints.WEST, new Insets( 5, 0, 5 , 0)) );
	    	}
	    	else {
	    		isNewTheme = false;
	    	}
	    	
	    	// i counts checkboxes placed in the current schema box and is reset below, so each box
	    	// starts its own two-column grid.
	    	if (!currentAppSchema.equals(layer.getAppSchema()) || (isNewTheme)) {
	    		currentAppSchema = layer.getAppSchema();
	    		int col = i % columns;
	    		// An odd count leaves the last row half full; a filler with gridwidth REMAINDER
	    		// closes that row before the box is left. Example: i = 1 gives col 1 and adds the
	    		// filler.
	    		if (col > 0 && checkBoxPanel != null) {
	    			checkBoxPanel.add(new JPanel(), gridBagConstraint(0, 1, 1d, 1d, GridBagConstraints.BOTH, GridBagConstraints.WEST, null)); //filler	    			
	    		}
	    		checkBoxPanel = new JPanel(new GridBagLayout());
	    		//draw an etched border with the app title top left
	    		String appSchema = layer.getAppSchemaTranslated(messages);
		    	if (appSchema.startsWith("???")) {
		    		System.out.println("[AppSchema] Missing translation for: " + layer.getAppSchema()+ " - "+layer.getLayerTitle()+" - "+appSchema);
		    	}
	    		checkBoxPanel.setBorder(BorderFactory.createTitledBorder(MessageFormat.format("{0}", appSchema)));
	    		// The schema box goes into the current theme panel, which the first layer always
	    		// creates, so checkBoxThemePanel is non-null here.
	    		checkBoxThemePanel.add( checkBoxPanel, gridBagConstraint(0, 1, 1d, 1d, GridBagConstraints.BOTH, GridBagConstraints.WEST, new Insets( 2, 0, 0 , 0)) );
	    		i=0;
	    	}

	    	String layerTitle = layer.getLayerTitleTranslated(messages);
	    	if (layerTitle.startsWith("???")) {
	    		System.out.println("[Layer] Missing translation for :" + layer.getLayerTitle());
	    	}
	    	JCheckBox layerBox = new JCheckBox( layerTitle );
	    	layerBox.setToolTipText( layer.getLayerName() );
	    	// The action command carries the layer's position in this list, counted across all
	    	// groups; LayerStateChangeListener parses it back into the selection set.
	    	layerBox.setActionCommand( String.valueOf( layerIndex++ ) );
	    	layerBox.addChangeListener( new LayerStateChangeListener() );	    	
	    	// Example with two columns: i = 0 gives col 0 (left cell), i = 1 gives col 1, which is
	    	// the end column.
	    	int col = i++ % columns;
	    	boolean endCol = col==columns-1;
	    	if (!endCol) {
	    		int fontBlock = (int) (layerBox.getFont().getSize() * 1.2);
	    		// Left-column boxes get a fixed width so both columns line up; example: 12 pt
	    		// gives (int)(12 * 1.2) = 14 and a width of 14 * 31 = 434 pixels.
	    		layerBox.setPreferredSize(new Dimension(fontBlock * 31, (int) layerBox.getPreferredSize().getHeight()));
	    	}
	    	currentThemeCheckBoxes.add(layerBox);

//	    	column 1	column 2
//	    	row 1	0	1
//	    	row 2	2	3
//	    	row 3	4	5

	    	checkBoxPanel.add(layerBox, gridBagConstraint(endCol?0:(col+1), 1, endCol?1:0, 1, endCol?GridBagConstraints.BOTH:GridBagConstraints.VERTICAL, GridBagConstraints.WEST, null));
	    }		
	}

	/**
	 * Keeps selectedLayers in step with one checkbox; ChangeListener also fires on rollover and
	 * press, but add and remove on a set are idempotent, so repeated events change nothing.
	 */
	private class LayerStateChangeListener implements ChangeListener {

		
		public void stateChanged(ChangeEvent e) {
			JCheckBox source = ((JCheckBox) e.getSource());
	    	boolean selected = source.isSelected();
	    	// Parses the index stored as the action command in renderScrollerPane.
	    	int layerIndex = Integer.parseInt(source.getActionCommand());

	    	if (selected) {
	    		addSelectedLayer(layerIndex);
	    	}
	    	else {
	    		removeSelectedLayer(layerIndex);
	    	}
		}		
	}

	/**
	 * Select-all for one theme: every box in the list takes the state of the clicked box.
	 */
	private class AllLayersActionListener implements ActionListener {
		
		private final List<JCheckBox> allLayersBoxes;

		public AllLayersActionListener(List<JCheckBox> allLayersBoxes) {
			this.allLayersBoxes = allLayersBoxes; 
		}

		public void actionPerformed(ActionEvent e) {
	    	boolean selected = ((JCheckBox)e.getSource()).isSelected();
	    	for (JCheckBox box : allLayersBoxes) {
	    		// setSelected changes the button model, which fires each box's
	    		// LayerStateChangeListener and so updates selectedLayers without extra code here.
	    		box.setSelected(selected);
	    	}			
		}		
	}
}
