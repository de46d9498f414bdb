package com.dranotec.gui.panel;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.dranotec.engine.LocationPair;
import com.dranotec.core.Asset;
import com.dranotec.core.BoltColor;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CButton;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Display;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.EasingType;
import com.dranotec.core.FontHelper;
import com.dranotec.core.InputManager;
import com.dranotec.core.Location;
import com.dranotec.engine.Polygon;
import com.dranotec.core.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.core.Stage;
import com.dranotec.core.Style;
import com.dranotec.core.TextLabel;
import com.dranotec.core.Trigger;
import com.dranotec.core.HandlePolicy;
import com.dranotec.core.Vector32;
import com.dranotec.core.Tokenizer;
import com.dranotec.core.HorizontalAlign;
import com.dranotec.core.VerticalAlign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * All constructors are private, so instances come from createDialog, setGridSize and buildWindow.
 * The first index of cells is the horizontal position and the second the vertical one, which is
 * why buildWindow names cells[1][0] the top centre cell.
 */
public final class GUIPanel extends DrawableObject {
	// Layout management
	private HorizontalAlign horizontalAlign;
	/**
	 * horizontalAlign and verticalAlign choose where arrangeContent shifts the content block; any
	 * value other than LEFT, RIGHT or CENTER and TOP, BOTTOM or CENTER leaves the block where the
	 * flow placed it.
	 */
	private VerticalAlign verticalAlign;
	/**
	 * Anchors are read only when a display resolution change arrives: NONE on both axes scales the
	 * position with the resolution, and other values pin the panel to a camera edge or to the
	 * centre.
	 */
	private HorizontalAlign horizontalAnchor;
	private VerticalAlign verticalAnchor;
	
	// Skin/appearance control
	private ButtonSkin skin;
	/**
	 * Thickness of the window frame's edges and corners (see buildWindow), the gap kept between
	 * snapped panels, and the height of a minimized window; setSkin with a null skin sets it to 0.
	 */
	private float padding = 24.0f;
	
	// Sub-panel data
	private boolean subpanel;
	/**
	 * A panel added through addContent or attachChild is nested: when its localWidth or
	 * localHeight is -1 it takes its parent's size instead of sharing space with grid siblings.
	 * subpanel, above, marks any panel whose size is resolved from its parent rather than from its
	 * own scaled size.
	 */
	private boolean nested = false;
	/**
	 * Position of this cell in its parent's cells array, used by getAvailableWidth and
	 * getAvailableHeight to find the siblings that share a row or column with it.
	 */
	private int row;
	private int column;
	/**
	 * Allocated by setGridSize as [rows][columns] and null until then; once it exists, addContent,
	 * setMask and getCorners forward to cells[0][0].
	 */
	private GUIPanel[][] cells;
	private int rows;
	private int columns;
	/**
	 * Size spec: a ratio of the parent's available size, -1 for auto (share the leftover space),
	 * or pixels when widthSet or heightSet is true. The constructor starts both at 1, so a fresh
	 * sub-panel fills its parent.
	 */
	private float localWidth;
	private float localHeight;
	/**
	 * When set, getAvailableWidth and getAvailableHeight return localWidth and localHeight
	 * directly as pixels, whatever text the number was parsed from.
	 */
	private boolean widthSet = false;
	private boolean heightSet = false;
	private boolean sizeDirty;
	
	// Panel flow control
	private String flowDirection = "right";
	/**
	 * Set by buildWindow; it switches on the frame-cell handling in handleEvent, the title-bar
	 * drag read in step, the padding and shadow margins in draw, and focus on initialize.
	 */
	private boolean windowed = false;
	/**
	 * Marks the nine frame cells of a window; setSkin gives no background to any panel below one,
	 * and a drag on a frame cell does not move that cell's own origin.
	 */
	private boolean gridCell = false;
	private boolean fixedChild = false;
	/**
	 * True while the cursor is over the title bar and cleared on rollout; while it is set, step
	 * re-checks the move or resize zone every frame.
	 */
	private boolean overEdge = false;
	/**
	 * True when the cursor is in the upper part of the title bar: a title-bar drag then moves the
	 * window, otherwise it resizes from the top edge. mouseup commits a snap only in this mode.
	 */
	private boolean movingCursor = false;
	/**
	 * dragging copies the title bar button's drag state on each step; dragged is set while an edge
	 * resize is in progress and cleared on mouseup. While either one is true, draw does not
	 * truncate location to whole numbers.
	 */
	private boolean dragging = false;
	private boolean dragged;
	private boolean minimized = false;
	/**
	 * Size before minimizing, restored by the restore button while the window is minimized.
	 */
	private float savedWidth;
	private float savedHeight;
	/**
	 * Position and size before maximizing, used by the restore button when the window is not
	 * minimized.
	 */
	private float savedX;
	private float savedY;
	private float restoredWidth;
	private float restoredHeight;
	/**
	 * User scroll offset added to every content position in arrangeContent; drag_middle on a
	 * floating panel and setOffset change it.
	 */
	private float offsetX = 0.0f;
	private float offsetY = 0.0f;
	/**
	 * Box outline that buildWindow places at z -9999 behind the frame; setSize rescales it and
	 * setSkin with a skin removes it.
	 */
	private Polygon shadow;
	/**
	 * Panels this window docked against during a title-bar drag. applySnap places the window
	 * beside each one, and a window_move sent by that panel clears the link.
	 */
	private GUIPanel snapLeftPanel;
	private GUIPanel snapRightPanel;
	private GUIPanel snapTopPanel;
	private GUIPanel snapBottomPanel;
	/**
	 * Set after a resolution change, so that the next step or draw runs applySnap once on the
	 * resized layout.
	 */
	private boolean layoutPending = false;
	
	// Functional controls
	private boolean resizable = true;
	/**
	 * Per-axis switches for that resolution rescale.
	 */
	private boolean scaleWidth = true;
	private boolean scaleHeight = true;
	/**
	 * Gates edge resizing and the resize cursors; moving by the title bar depends on movingCursor
	 * and focusable instead.
	 */
	private boolean movable = true;
	/**
	 * Read when sizing the title bar's button cell, and by the maximize search, which ignores
	 * windowed panels that are closable.
	 */
	private boolean closable = true;
	private boolean minimizable = true;
	private boolean maximizable = true;
	/**
	 * Needed, together with movingCursor, for a title-bar drag to move a window; buildWindow sets
	 * it.
	 */
	private boolean focusable = false;
	private boolean contentHidden;
	private boolean pinned = false;
	private boolean lockedLayout;
	private boolean floating = false;
	/**
	 * When true, the user offsets are truncated to int before they are added to content positions.
	 */
	private boolean integerPositions = true;
	
	private Style normalStyle;
	private Style activeStyle;
	
	// Miscellaneous
	private String titleText;
	/**
	 * Content objects laid out by arrangeContent, kept in sorted order; grid cells are not in this
	 * list.
	 */
	private ArrayList<DrawableObject> children4;
	/**
	 * Pixel-asset sprite that setSize scales to the panel's size, drawn at z -1 behind the
	 * content; it starts hidden.
	 */
	private DrawableObject background;
	private DrawableObject contentActor;
	private BoltColor backgroundColor;
	private DragBehavior dragHandler;
	/**
	 * Reused by draw on every frame: scissorBounds holds the world-space clip area and scissorRect
	 * receives the screen-space rectangle computed from it.
	 */
	private Rectangle scissorRect;
	private Rectangle scissorBounds;
	private boolean ready = false;
	
	
	/**
	 * Tags the type, turns on integer clamping of the location and builds the background before
	 * anything else, because setSize reads the background's graphics.
	 */
	private GUIPanel(String name) {
		super(name);
		this.type += ":GUIPanel";
		location.useIntClamp = true;
		boundsDirty = false;
		
		sortEmbeddedObjects = true;
		
		// Build the background
		background = DrawableObject.obtain("bg");
		background.location.set(0, 0, -1);
		background.graphics.setAsset(Asset.load("gfx/pixel"));
		background.color.setColor(45f, 45f, 45f, 1f);
		embed(background);
		background.visible = false;
		
		Trigger t = new Trigger("t_event", new Event(background, EventType.NONE, ""), new Event(this, EventType.NONE, ""), Scope.LOCAL);
		t.handlePolicy = HandlePolicy.CATCH;
		t.anyCondition = true;
		t.mirrorInput = true;
		t.repeatCount = -1;
		background.addTrigger(t);
		
		// backgroundColor mirrors the colour passed to setColor; the background actor itself
		// starts at the colour set above.
		backgroundColor = new BoltColor(0.15f, 0.15f, 0.15f, 1f);
		
		horizontalAlign = HorizontalAlign.LEFT;
		verticalAlign = VerticalAlign.TOP;
		horizontalAnchor = HorizontalAlign.NONE;
		verticalAnchor = VerticalAlign.NONE;
		subpanel = false;
		cells = null;
		localHeight = 1f;
		localWidth = 1f;
		children4 = new ArrayList<DrawableObject>();
		
		// setSize needs the background to exist already; the scissor rectangles are used only by
		// draw, so they can be created afterwards.
		setSize(100f, 100f);
		scissorRect = new Rectangle();
		scissorBounds = new Rectangle();
	}
	
	
	// Create a panel suitable for use by a dialog
	private static GUIPanel createDialog(final String title, final String text, final ButtonType[] buttons) {
		// Passes null inputs and events, giving a dialog with only the optional text and buttons.
		return GUIPanel.createDialog(title, text, buttons, null, null);
	}
	
	
	private static GUIPanel createDialog(final String title, final String text, final ButtonType[] buttons, final String[] inputs) {
		// Passes null events, so the OK button gets no trigger even though inputs are present.
		return GUIPanel.createDialog(title, text, buttons, inputs, null);
	}
	
	
	private static GUIPanel createDialog(final String title, final String text, final ButtonType[] buttons, final String[] inputs, final Event[] events) {
		// The width grows to the widest of the title, the text label, each label-plus-field pair
		// and the button row; the window is then set to 1.1 times that.
		float requiredWidth = ((FontHelper) Asset.load("fnt/terminal_8_2x").getItem(0)).measureWidth(title);
		// One row is always kept for buttons, and text and inputs each add one, so a dialog with
		// both has three cells: text at (0,0), inputs at (0,1) and buttons at (0,2).
		int rows = 1;
		// The panel name is the title lowercased with spaces turned into underscores, so "Save
		// File" becomes save_file.
		final GUIPanel window = new GUIPanel(title.toLowerCase().replace(" ", "_"));
		
		// Build list of rows, depending on required elements
		if (text != null) {
			rows++;
		}
		if (inputs != null) {
			rows++;
		}
		// A grid one cell wide and rows cells tall, since the first index is horizontal.
		window.setGridSize(1, rows);
		
		// Build TextLabel, if specified
		int row = 0;
		if (text != null) {
			final TextLabel label = new TextLabel("text", Asset.load("fnt/terminal_8_2x"), text);
			window.getCell(0, 0).addContent(label);
			
			if (label.getScaledWidth() > requiredWidth) {
				requiredWidth = label.getScaledWidth();
			}
			
			row++;
		}
		
		// Build input list, if specified
		if (inputs != null) {
			// Establish storage for input values
			window.setAttribute("inputs", new HashMap<String, String>());
			// Two columns of inputs.length cells: labels in the first and fields in the second,
			// with input i in row i.
			window.getCell(0, row).setGridSize(2, inputs.length);
			for (int i = 0; i < inputs.length; i++) {
				// Add label
				String inputName = inputs[i];
				boolean numberInputOnly = false, hidden = false;
				String defaultValue = "";
				
				// Process any attributes, if specified
				if (inputs[i].indexOf("|") != -1) {
					// A spec reads name|default|type, with an optional hidden flag anywhere after
					// a bar. "Port|8080|number" gives name Port, default 8080 and a field without
					// letters or symbols. "Seed|42|hidden" stores seed=42 but builds no label or
					// field, because its third token is not number. Specs without a bar have an
					// empty default and are not put in the inputs map.
					final Tokenizer tok = new Tokenizer(inputs[i], "|");
					inputName = tok.next();
					defaultValue = tok.next();
					if (tok.hasNext()) {
						final String type = tok.next();
						if (type.equals("number")) {
							numberInputOnly = true;
						}
					}
					// Perform hidden check here, so it doesn't matter what order it is specified in
					if (inputs[i].indexOf("|hidden") != -1) {
						hidden = true;
					}
					
					@SuppressWarnings("unchecked")
					final HashMap<String, String> inputMap = (HashMap<String, String>) window.getAttribute("inputs");
					// Map keys use the same lowercase, underscore form as the field names.
					inputMap.put(inputName.toLowerCase().replace(" ", "_"), defaultValue);
				}
				
				if (!hidden) {
					final TextLabel label = new TextLabel("text", Asset.load("fnt/terminal_8_2x"), inputName);
					window.getCell(0, row).getCell(0, i).addContent(label);
					
					// Add corresponding input field
					final InputText input = new InputText(inputName.toLowerCase().replace(" ", "_"), Asset.load("fnt/pixfont16"));
					input.setText(defaultValue);
					if (numberInputOnly) {
						input.allowLetters = false;
						input.allowSymbols = false;
					}
					// Each finalize from the field raises a GAME event on the window named after
					// the field; the trigger has dataPassthrough set and no repeat limit of one.
					final Trigger t = new Trigger("t_finalize", new Event(input, EventType.GUI, "finalize"), new Event(window, EventType.GAME, input.name), Scope.TARGET);
					t.repeatCount = -1;
					t.dataPassthrough = true;
					input.addTrigger(t);
					window.getCell(0, row).getCell(1, i).addContent(input);
					
					// A row's need is the label width plus the field width.
					if (input.getScaledWidth() + label.getScaledWidth() > requiredWidth) {
						requiredWidth = input.getScaledWidth() + label.getScaledWidth();
					}
				}
			}
			
			row++;
		}
		
		// Build button list, if specified
		final GUIPanel buttonArea = window.getCell(0, row);
		buttonArea.horizontalAlign = HorizontalAlign.CENTER;
		buttonArea.verticalAlign = VerticalAlign.CENTER;
		// The button cell is still empty here, so this call returns at once; later layout uses the
		// alignment set just above.
		buttonArea.arrangeContent();
		if ((buttons != null) && (buttons.length > 0)) {
			final ArrayList<TextButton> buttonActors = new ArrayList<TextButton>();
			float requiredButtonWidth = 0f, requiredButtonHeight = 0f;
			for (int i = 0; i < buttons.length; i++) {
				final ButtonType type = buttons[i];
				TextButton button;
				if (type == ButtonType.OK) {
					button = new TextButton("ok_btn", Asset.load("fnt/pixfont16"), "OK");
					window.getCell(0, row).addContent(button);
					
					// OK fires events[0] on the window only when both inputs and events are given;
					// every other button type sends a GAME kill to the window instead.
					if ((inputs != null) && (events != null)) {
						button.addTrigger(new Trigger("t_press", new Event(button, EventType.GUI, "press"), new Event(window, events[0].type, events[0].message), Scope.TARGET));
					}
					buttonActors.add(button);
				}
				else {
					button = new TextButton(type.toString().toLowerCase() + "_btn", Asset.load("fnt/pixfont16"), type.toString());
					window.getCell(0, row).addContent(button);
					button.addTrigger(new Trigger("t_press", new Event(button, EventType.GUI, "press"), new Event(window, EventType.GAME, "kill"), Scope.TARGET));
					buttonActors.add(button);
				}
				
				if (button.getScaledWidth() > requiredButtonWidth) {
					requiredButtonWidth = button.getScaledWidth();
				}
				if (button.getScaledHeight() > requiredButtonHeight) {
					requiredButtonHeight = button.getScaledHeight();
				}
				
				// Add a spacer row, except for the last button
				if (i != buttons.length - 1) {
					// The spacer is 20 wide and 0 high, matching the 20 px per gap added to
					// requiredWidth2 below.
					final DrawableObject spacerActor = DrawableObject.obtain("spacer");
					spacerActor.setSize(20f, 0f);
					window.getCell(0, row).addContent(spacerActor);
				}
			}
			
			// Realign buttons to have the same width and height, keeping them centered
			float requiredWidth2 = 0f;
			// Every button gets the size of the widest and tallest button. Example: widths 40, 64
			// and 52 all become 64, and the row needs 64*3 + 20*2 = 232, which replaces
			// requiredWidth if it is larger.
			for (int i = 0; i < buttonActors.size(); i++) {
				final TextButton button = buttonActors.get(i);
				button.setFixedSize(requiredButtonWidth, requiredButtonHeight);
				requiredWidth2 += requiredButtonWidth;
				if (i != buttonActors.size() - 1) {
					requiredWidth2 += 20f; // extra padding for spacer
				}
			}
			if (requiredWidth2 > requiredWidth) {
				requiredWidth = requiredWidth2;
			}
		}
		
		// These flags must be set before buildWindow, which reads minimizable and maximizable to
		// build the title buttons; movable false also turns off edge resizing.
		window.minimizable = false;
		window.maximizable = false;
		window.movable = false;
		window.buildWindow();
		
		// setTitle acts only on windows, so it has to come after buildWindow.
		window.setTitle(title);
		
		if (requiredWidth != -1f) {
			// Only the width changes; the height stays as buildWindow left it. Example: a
			// requiredWidth of 232 gives a window 255.2 wide.
			window.setSize(requiredWidth * 1.1f, window.getScaledHeight());
		}
		return window;
	}


	@Override
	public final void initialize() {
		// Returns early so the parent and descendant flags and the event registrations are not
		// applied twice.
		if (initialized) {
			return;
		}
		
		super.initialize();
		
		// mark parent and all descendants dirty
		((DrawableObject) parent).boundsDirty = false;
		// parent is cast and dereferenced just above, so the panel must already be embedded when
		// initialize runs. Every descendant also gets integer location clamping, like the panel
		// itself.
		for (final DrawableObject embed : (ArrayList<DrawableObject>) getAllDescendants2()) {
			embed.boundsDirty = false;
			embed.location.useIntClamp = true;
		}
		
		// gainFocus moves a root window to the front, makes it visible and posts gained_focus.
		if ( windowed ) {
			gainFocus();
		}
		// Registers for SYSTEM events (resolution changes) and GUI events, both handled in
		// handleEvent.
		Event.register(this, EventType.SYSTEM);
		Event.register(this, EventType.GUI);
	}

	@Override
	public final void dispose() {
		// window_close is dispatched before super.dispose runs.
		if ( windowed ) {
			Event.dispatch(new Event(this, EventType.GUI, "window_close"));
		}
		super.dispose();
	}

	
	private void setColor(final float r, final float g, final float b, final float a) {
		// Keeps backgroundColor and the background actor's colour equal.
		backgroundColor.setColor(r, g, b, 1f);
		background.color.setColor(r, g, b, 1f);
	}
	
	
	private void enableDrag(final boolean on) {
		// Creates the drag behaviour once and attaches it to the background. A floating panel gets
		// no drag target and keeps middle-button dragging enabled; later calls just show the
		// handler again.
		if (dragHandler == null) {
			dragHandler = new DragBehavior(floating ? null : background, null, null, null);
			dragHandler.button.scrollEvents = true;
			background.addChild(dragHandler);
			if (!floating) {
				dragHandler.button.middleEnabled = false; // Floating panels handle the middle drag internally
			}
		}
		dragHandler.show();
	}


	private void setPinned(final boolean to) {
		// Pinning creates or shows the drag handler; unpinning leaves it as it is.
		pinned = to;
		if (pinned) {
			// Attach or show drag button for this window
			enableDrag(true);
		}
	}


	private void attributeNames() {
		// Hides a pinned panel's drag handler; pinning has created it, so it is not null here.
		if (pinned) {
			dragHandler.hide();
		}
	}


	private boolean getPriority() { // isDraggable
		// Needs dragHandler, which exists only after enableDrag has run.
		return dragHandler.isShown();
	}


	private void setFocusable(final boolean to) {
		// For non-window panels this enables the drag handler with custom drag actions; windows
		// are moved through their title bar instead.
		focusable = true;
		if (!windowed) {
			enableDrag(true);
			dragHandler.button.draggable = true;
			dragHandler.button.useDefaultDragAction = false;
		}
	}


	private boolean getAccumulatedPriority() { // getDraggable/getDraggingEnabled
		// False when no drag handler has been created.
		if (dragHandler != null) {
			return dragHandler.button.isDragging();
		}
		return false;
	}


	private float getStepTime() { // getDragDeltaX
		return offsetX;
	}


	private float isLinkLocked() { // getDragDeltaY
		return offsetY;
	}


	private void setOffset(float offsetX, final float offsetY) { // forceSetDragDelta
		// updateLayout runs only when one of the values actually changes.
		final boolean changed = (this.offsetX != offsetX) || (this.offsetY != offsetY);
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		if (changed) {
			updateLayout();
		}
	}


	/**
	 * Recomputes this panel's size from getAvailableWidth and getAvailableHeight, places each grid
	 * cell edge to edge from the panel's left and top edges, and then arranges content. The cells
	 * are updated both before and after this panel sets its own size and their positions. Panels
	 * without a grid have rows and columns of 0, so for them only setSize and arrangeContent do
	 * anything.
	 */
	private void updateLayout() {
		// process children of sub-panels
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				cells[row][col].updateLayout();
			}
		}

		// position child panels
		setSize(getAvailableWidth(), getAvailableHeight());
		float dirX = 1f, dirY = 0f;
		// Placement starts at the left and top edges (-width/2, -height/2); a left flow starts at
		// the right edge and steps leftward. Any flow string other than left, up, down or none
		// behaves like right.
		float startX = -getAvailableWidth() / 2f;
		getAvailableHeight();
		if (flowDirection.equals("left")) {
			dirX = -1f;
			dirY = 0f;
			startX = -startX;
		}
		else if (flowDirection.equals("right")) {
			dirX = 1f;
			dirY = 0f;
		}
		else if (flowDirection.equals("up")) {
			dirX = 0f;
			dirY = -1f;
		}
		else if (flowDirection.equals("down")) {
			dirX = 0f;
			dirY = 1f;
		}
		if (flowDirection.equals("none")) {
			dirX = 0f;
			dirY = 0f;
		}

		// Horizontal flows: each outer index is a column whose cells stack downward by their
		// heights, and then startX moves on by the width of that column's first cell. Example: a
		// 200x100 panel with a 2x1 grid has 100x100 cells centred at (-50, 0) and (50, 0). With
		// none, dirX is 0, so no cell advances and all of them share the first position.
		if (dirY == 0f) {
			for (int row = 0; row < rows; row++) {
				float cellX = startX, cellY = -getAvailableHeight() / 2f;
				for (int col = 0; col < columns; col++) {
					final GUIPanel panel = cells[row][col];

					final float width = panel.getAvailableWidth();
					final float height = panel.getAvailableHeight();
					panel.location.set((cellX + width / 2f), (cellY + height / 2f));

					if (dirX != 0f) {
						cellY += height;
					}
				}
				startX += cells[row][0].getAvailableWidth() * dirX;
			}
		}
		else {
			// Vertical flows: cellY stays at the top edge for every cell and startX advances by
			// each cell's width, so the cells end up side by side across all indices.
			for (int row = 0; row < rows; row++) {
				float cellY = -getAvailableHeight() / 2f;
				for (int col = 0; col < columns; col++) {
					final GUIPanel panel = cells[row][col];
					final float width = panel.getAvailableWidth();
					final float height = panel.getAvailableHeight();
					panel.location.set((startX + width / 2f), (cellY + height / 2f));
					if (dirY != 0f) {
						startX += width;
					}
				}
				startX += cells[row][0].getAvailableWidth() * dirX;
			}
		}

		// Content is arranged after the cells are placed, and each cell is updated again so it
		// lays out inside the size this pass gave it.
		arrangeContent();
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				cells[row][col].updateLayout();
			}
		}
	}


	/**
	 * Replaces cells with a fresh grid of new sub-panels. Each one is embedded before its first
	 * updateLayout, because getAvailableWidth and getAvailableHeight cast and read the parent.
	 */
	private void setGridSize(final int rows, final int columns) {
		// Allocate new cells
		this.rows = rows;
		this.columns = columns;
		cells = new GUIPanel[rows][columns];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				final GUIPanel panel = new GUIPanel("subpanel");
				panel.row = row;
				panel.column = col;
				panel.subpanel = true;
				// Each cell takes 1/rows of the width and 1/columns of the height. Example:
				// setGridSize(3, 3) on a 300x150 panel gives 100x50 cells.
				panel.localWidth = 1f / rows;
				panel.localHeight = 1f / columns;
				cells[row][col] = panel;
				embed(panel);
				// Passes this panel's skin down; setSkin also calls updateLayout on the cell.
				panel.setSkin(skin);
				panel.updateLayout();
			}
		}

		updateLayout();
	}


	/**
	 * setGridSize must have run first; indices outside the grid throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private GUIPanel getCell(final int row, final int col) {
		return cells[row][col];
	}


	/**
	 * Besides setting the base size, rescales the background sprite and the shadow to match.
	 */
	@Override
	public final void setSize(float width, float height) {
		super.setSize(width, height);
		float cw = background.graphics.getWidth();
		float ch = background.graphics.getHeight();
		// A texture width of zero falls back to 1 on both axes, which avoids dividing by zero.
		if (cw == 0f) {
			cw = 1f;
			ch = 1f;
		}
		// 0.05 is added to each scale factor. Example: 200x100 over a 1 px texture gives a scale
		// of 200.05 x 100.05.
		background.scale.set(width / cw + 0.05f, height / ch + 0.05f);
		if (shadow != null) {
			shadow.boundsDirty = false;
			// A window's shadow spans the frame padding on both sides plus the outline's own
			// height, offset by padding; when minimized it is padding tall with no offset.
			// Example: 300x200 with padding 24 and outline height h gives a scale of (348 + h, 248
			// + h).
			if (windowed) {
				float shadowHeight = height + padding * 2f;
				float shadowOffsetY = padding;
				if ( minimized ) {
					shadowHeight = padding;
					shadowOffsetY = 0f;
				}
				shadow.scale.set(width + padding * 2f + shadow.getHeight(), shadowHeight + shadow.getHeight());
				shadow.location.set(padding, shadowOffsetY);
			}
			else {
				shadow.scale.set(width + shadow.getHeight(), height + shadow.getHeight());
			}
		}
	}


	private void setRatio(final float width, final float height) {
		localWidth = width;
		localHeight = height;
	}


	// Parse "width|height", each given in px, as "auto" or as a ratio
	private void create(final String size) {
		// Parses "width|height". A part is in pixels when it contains px (and then sets widthSet
		// or heightSet), -1 when it is auto, and otherwise a ratio of the parent; "200px|auto"
		// gives a 200 px wide panel whose height shares the leftover space. Other text makes
		// Float.parseFloat throw NumberFormatException.
		Tokenizer tok;
		tok = new Tokenizer(size);

		tok.setDelimiter("|");
		String token = tok.next();
		if (token.indexOf("px") != -1) {
			String numTok;
			numTok = token.replace("px", "");
			localWidth = Float.parseFloat(numTok);
			widthSet = true;
		}
		else {
			if (token.equals("auto")) {
				localWidth = -1f;
			}
			else {
				localWidth = Float.parseFloat(token);
			}
		}

		token = tok.next();
		if (token.indexOf("px") != -1) {
			String numTok;
			numTok = token.replace("px", "");
			localHeight = Float.parseFloat(numTok);
			heightSet = true;
		}
		else {
			if (token.equals("auto")) {
				localHeight = -1f;
			}
			else {
				localHeight = Float.parseFloat(token);
			}
		}

		updateLayout();
	}


	// Change row column height
	private void parseColumnWidths(final int column, final String widths) {
		// Token k sets localHeight of cells[column][k], so the first index stays fixed while the
		// second walks. Tokens follow the px, auto and ratio rules of create; a plain number
		// leaves heightSet as it is, so a cell flagged beforehand reads that number as pixels.
		Tokenizer tok;
		tok = new Tokenizer(widths);

		int row = 0;
		tok.setDelimiter("|");
		while (tok.hasNext()) {
			final String token = tok.next();
			if (token.indexOf("px") != -1) {
				final String numTok = token.replace("px", "");
				cells[column][row].localHeight = Float.parseFloat(numTok);
				cells[column][row].heightSet = true;
			}
			else {
				if (token.equals("auto")) {
					cells[column][row].localHeight = -1f;
				}
				else {
					cells[column][row].localHeight = Float.parseFloat(token);
				}
			}

			row++;
		}

		updateLayout();
	}


	private void parseRowHeights(final int row, final String heights) {
		// Mirror of parseColumnWidths: token k sets localWidth of cells[k][row], walking the first
		// index while the second stays fixed. buildWindow's title bar passes "-1|50", where -1 is
		// parsed as a number but equals the auto marker.
		Tokenizer tok;
		tok = new Tokenizer(heights);

		int column = 0;
		tok.setDelimiter("|");
		while (tok.hasNext()) {
			final String token = tok.next();
			if (token.indexOf("px") != -1) {
				final String numTok = token.replace("px", "");
				cells[column][row].localWidth = Float.parseFloat(numTok);
				cells[column][row].widthSet = true;
			}
			else {
				if (token.equals("auto")) {
					cells[column][row].localWidth = -1f;
				}
				else {
					cells[column][row].localWidth = Float.parseFloat(token);
				}
			}

			column++;
		}

		updateLayout();
	}


	// Set the horizontal/vertical justification for this panel
	private void setAlignment(final HorizontalAlign horizontal, final VerticalAlign vertical) {
		horizontalAlign = horizontal;
		verticalAlign = vertical;

		arrangeContent();
	}


	// Set the horizontal/vertical justification for this panel
	private void setAlignmentByName(final String horizontal, final String vertical) {
		// Enum names are matched after upper-casing, so "left" and "center" work, and an unknown
		// name throws IllegalArgumentException. Unlike setAlignment this does not rearrange, so
		// the new alignment takes effect at the next layout pass.
		horizontalAlign = HorizontalAlign.valueOf(horizontal.toUpperCase());
		verticalAlign = VerticalAlign.valueOf(vertical.toUpperCase());
	}


	private void setFlow(final String direction) {
		// arrangeContent and updateLayout read this as left, right, up, down or none; any other
		// string lays out like right.
		flowDirection = direction;
	}


	private void unlockVertices() {
		kill();
	}


	private GUIPanel getCellAt(final int row, final int column) {
		return cells[row][column];
	}
	
	
	private ArrayList<DrawableObject> computeBasicVertices() {
		// Returns a copy, so callers can change the list without touching the layout order.
		return new ArrayList<DrawableObject>(children4);
	}


	private void addContent(final DrawableObject object) {
		// Content goes to the first cell of a grid panel, recursing until a panel without cells
		// holds it.
		if (cells != null) {
			cells[0][0].addContent(object);
			return;
		}
		final DrawableObject o = object;
		final GUIPanel p = this;
		o.boundsDirty = false;
		p.children4.add(o);
		p.embed(o);
		// A GUIPanel added as content becomes a nested sub-panel, so with an auto size it matches
		// this panel's size.
		if (o instanceof GUIPanel) {
			((GUIPanel) o).subpanel = true;
			((GUIPanel) o).nested = true;
		}
		// Each addition re-sorts and re-arranges the whole content list.
		p.arrangeContent();
	}


	private void setMask(final DrawableObject object) {
		// Removes one content object, from the first cell when this is a grid panel; objects not
		// in the list are ignored.
		if (cells != null) {
			cells[0][0].setMask(object);
			return;
		}
		if (children4.contains(object)) {
			children4.remove(object);
			removeEmbedded(object);
			arrangeContent();
		}
	}


	private void getCorners() {
		// Removes all content objects and clears the list; with a grid it clears cells[0][0] only.
		if (cells != null) {
			cells[0][0].getCorners();
			return;
		}
		for (final DrawableObject actor : children4) {
			removeEmbedded(actor);
		}
		children4.clear();
		arrangeContent();
	}


	/**
	 * Like addContent, but it always adds to this panel, even when this panel has a grid.
	 */
	private void attachChild(final DrawableObject actor) {
		actor.boundsDirty = false;
		children4.add(actor);
		embed(actor);
		if (actor instanceof GUIPanel) {
			((GUIPanel) actor).subpanel = true;
			((GUIPanel) actor).nested = true;
		}
		arrangeContent();
	}


	/**
	 * Resolves the pixel width by walking up the tree: an explicit pixel width wins, a root panel
	 * uses its scaled width, an auto cell shares what its siblings leave, an auto nested panel
	 * continues with its parent, and anything else is its ratio times the parent's width.
	 */
	private float getAvailableWidth() {
		// Subpanels will fill the space available even if not at origin. Panels will always fill minimum space
		float staticSpace = 0f;
		GUIPanel node = this;
		while (true) {
			if (node.widthSet) {
				return node.localWidth;
			}

			if (!node.subpanel) { // core panel, must be absolute pixel
				return node.getScaledWidth();
			}
			else { // subpanel, inherits from parent
				if ((node.localWidth == -1f) && (!node.nested)) {
					// no absolute size given, divide up parent
					final GUIPanel parent = (GUIPanel) node.parent;
					staticSpace = parent.getAvailableWidth();

					// check static siblings and subtract their required space
					int autoPanelCount = 0;
					// Siblings are the cells sharing this cell's second index, counting the cell
					// itself.
					for (int row = 0; row < parent.rows; row++) {
						if (parent.cells[row][node.column].localWidth == -1f) { // auto-sized
							autoPanelCount++;
						}
						else if (parent.cells[row][node.column].widthSet) { // absolute-sized
							staticSpace -= parent.cells[row][node.column].localWidth;
						}
					}

					// split up remaining space equally
					final float subtotalSpace = staticSpace / autoPanelCount;
					return subtotalSpace;
				}
				if ((node.localWidth == -1f) && (node.nested)) { // nested sub-panels match upper panel's limits
					node = (GUIPanel) node.parent;
					continue;
				}

				// divide part or all of parent
				GUIPanel parent = (GUIPanel) node.parent;
				return node.localWidth * parent.getAvailableWidth();
			}
		}
	}


	/**
	 * Same walk as getAvailableWidth, with siblings taken as the cells that share this cell's
	 * first index.
	 */
	private float getAvailableHeight() {
		// Subpanels will fill the space available even if not at origin. Panels will always fill minimum space
		float staticSpace = 0f;
		GUIPanel node = this;
		while (true) {
			if (node.heightSet) {
				return node.localHeight;
			}

			if (!node.subpanel) { // core panel, must be absolute pixel
				return node.getScaledHeight();
			}
			else { // subpanel, inherits from parent
				if ((node.localHeight == -1f) && (!node.nested)) {
					// no absolute size given, divide up parent
					final GUIPanel parent = (GUIPanel) node.parent;
					staticSpace = parent.getAvailableHeight();

					// check static siblings and subtract their required space
					int autoPanelCount = 0;
					for (int column = 0; column < parent.columns; column++) {
						if (parent.cells[node.row][column].localHeight == -1f) { // auto-sized
							autoPanelCount++;
						}
						else if (parent.cells[node.row][column].heightSet) { // absolute-sized
							staticSpace -= parent.cells[node.row][column].localHeight;
						}
					}

					// split up remaining space equally
					final float subtotalSpace = staticSpace / autoPanelCount;
					return subtotalSpace;
				}
				if ((node.localHeight == -1f) && (node.nested)) { // nested sub-panels match upper panel's limits
					node = (GUIPanel) node.parent;
					continue;
				}

				// divide part or all of parent
				GUIPanel parent = (GUIPanel) node.parent;
				return node.localHeight * parent.getAvailableHeight();
			}
		}
	}


	// Reposition actors, according to justification and direction of flow
	private void arrangeContent() {
		// Nothing to arrange; the early return also skips the order_changed notification.
		if (children4.size() == 0) {
			return;
		}

		// Notify actors about any z-position changes
		final ArrayList<DrawableObject> childOrder = new ArrayList<DrawableObject>(children4);
		// childOrder keeps the order from before sorting. At the first mismatch, one order_changed
		// event carrying the new order goes to each child until one of them consumes it.
		Collections.sort(children4);
		for (int i = 0; i < children4.size(); i++) {
			if (childOrder.get(i) != children4.get(i)) {
				childOrder.clear();
				childOrder.addAll(children4);
				final Event changedEvent = new Event(this, EventType.GUI, "order_changed", childOrder);
				for (final DrawableObject actor : children4) {
					if (!changedEvent.isConsumed()) {
						actor.handleEvent(changedEvent);
					}
				}
				break;
			}
		}

		// Available area of this panel
		final float panelWidth = getAvailableWidth();
		final float panelHeight = getAvailableHeight();

		// Prepare for loop
		float maxX = 0f;
		float maxY = 0f;
		// stepMax is the tallest actor in the current line (the widest in a column for vertical
		// flows), and -1 at the start of each line.
		float stepMax = -1f;
		float offsetX = 0f;
		float offsetY = 0f;
		float actorWidth = 0f;
		float actorHeight = 0f;

		// Determine which direction we run in
		float dirX = 1f, dirY = 0f;
		if (flowDirection.equals("left")) {
			dirX = -1f;
			dirY = 0f;
		}
		else if (flowDirection.equals("right")) {
			dirX = 1f;
			dirY = 0f;
		}
		else if (flowDirection.equals("up")) {
			dirX = 0f;
			dirY = -1f;
		}
		else if (flowDirection.equals("down")) {
			dirX = 0f;
			dirY = 1f;
		}
		else if (flowDirection.equals("none")) {
			dirX = 0f;
			dirY = 0f;
		}

		// Reposition each actor on the screen according to panel size and our sort order
		if (dirY == 0f) { // actor flow is along X axis
			for (int i = 0; i < children4.size(); i++) {
				final DrawableObject actor = children4.get(i);

				// Nested panels are laid out first so their scaled size is current when it is
				// measured.
				if (actor instanceof GUIPanel) {
					((GUIPanel) actor).updateLayout();
				}
				actorWidth = actor.getScaledWidth();
				actorHeight = actor.getScaledHeight();

				// If the actor does not fit, move it to the next line
				if (offsetX + actorWidth > panelWidth) {
					// Wrap example, flowing right into a 100 px panel with three 40x10 actors: the
					// centres are (20,5) and (60,5); then 80 + 40 > 100, so offsetX resets,
					// offsetY becomes 10 and the third actor sits at (20,15).
					offsetX = 0f;
					offsetY += stepMax * dirX;
					stepMax = -1f;
				}
				actor.location.set(offsetX + actorWidth / 2f, offsetY + actorHeight / 2f);

				if (actorHeight > stepMax) {
					stepMax = actorHeight;
				}
				offsetX += actorWidth * dirX;

				// Save extremes for easier positioning
				if (Math.abs(offsetX) > Math.abs(maxX)) {
					// maxX and maxY keep the furthest extent reached; the alignment pass below
					// uses them to place the whole block.
					maxX = offsetX;
				}
				if (Math.abs(offsetY) > Math.abs(maxY)) {
					maxY = offsetY;
				}
				if (actorWidth > maxX) {
					maxX = actorWidth * dirX;
				}
				if (actorHeight > maxY) {
					maxY = actorHeight;
				}
			}
		}
		else {
			for (int i = 0; i < children4.size(); i++) {
				final DrawableObject actor = children4.get(i);
				if (actor instanceof GUIPanel) {
					((GUIPanel) actor).updateLayout();
				}
				actorWidth = actor.getScaledWidth();
				actorHeight = actor.getScaledHeight();

				// If the actor does not fit, move it to the next column
				if (offsetY + actorHeight > panelHeight) {
					// Vertical wrap: when the next actor would pass the panel height, a new column
					// starts at the top, shifted by the widest actor of the previous column.
					offsetY = 0f;
					offsetX += stepMax * dirY;
					stepMax = -1f;
				}
				actor.location.set(offsetX + actorWidth / 2f, offsetY + actorHeight / 2f);
				if (actorWidth > stepMax) {
					stepMax = actorWidth;
				}
				offsetY += actorHeight * dirY;

				// Save extremes for easier positioning
				if (Math.abs(offsetX) > Math.abs(maxX)) {
					maxX = offsetX;
				}
				if (Math.abs(offsetY) > Math.abs(maxY)) {
					maxY = offsetY;
				}
				if (actorWidth > maxX) {
					maxX = actorWidth;
				}
				if (actorHeight > maxY) {
					maxY = actorHeight * dirY;
				}
			}
		}

		// Reposition actors, relative to this panel's screen justification
		for (final DrawableObject actor : children4) {
			// Positions so far start at the local origin; this shift moves the block to the chosen
			// edge or to the centre. With LEFT and TOP in a 100x50 panel, an actor at (20,5) ends
			// up at (-30,-20).
			if (horizontalAlign == HorizontalAlign.LEFT) {
				actor.location.translate(-panelWidth / 2f, 0f);
			}
			else if (horizontalAlign == HorizontalAlign.RIGHT) {
				actor.location.translate(panelWidth / 2f - maxX, 0f);
			}
			else if (horizontalAlign == HorizontalAlign.CENTER) {
				actor.location.translate(-maxX / 2f, 0f);
			}

			// TOP shifts by -panelHeight/2, so in this layout smaller y values lie toward the top
			// edge.
			if (verticalAlign == VerticalAlign.TOP) {
				actor.location.translate(0f, -panelHeight / 2f);
			}
			else if (verticalAlign == VerticalAlign.BOTTOM) {
				actor.location.translate(0f, panelHeight / 2f - maxY);
			}
			else if (verticalAlign == VerticalAlign.CENTER) {
				actor.location.translate(0f, -maxY / 2f);
			}

			if ((skin != null) && (fixedChild) && (!(actor instanceof TextLabel))) {
				actor.location.translate(0f, 0f);
			}

			// Now apply USER OFFSET to the position of the actor
			if (!integerPositions) {
				// The user offset is applied after alignment, so scrolling moves the aligned block
				// as one piece.
				actor.location.translate(this.offsetX, this.offsetY);
			}
			else {
				actor.location.translate((int) this.offsetX, (int) this.offsetY);
			}

			// Reversed flows grew towards negative offsets; shift them back
			if (dirX == -1.0f) {
				actor.location.translate(maxX, 0f);
			}
			if (dirY == -1.0f) {
				actor.location.translate(0f, maxY);
			}
		}
	}


	private void setTitle(final String title) {
		// The title label is the first content of the title bar's left cell, set up by
		// buildWindow; the cell is re-arranged because the label's width follows its text.
		if (windowed) {
			((TextLabel) cells[1][0].cells[0][0].children4.get(0)).setText(title);
			cells[1][0].cells[0][0].arrangeContent();
		}
	}


	/**
	 * Applies a skin down the tree, clears backgrounds where the skin supplies none, and ends with
	 * updateLayout.
	 */
	private void setSkin(final ButtonSkin skin) {
		this.skin = skin;

		// Panels nested inside a window's grid cells keep no background
		boolean stop = false;
		// The walk stops at the first ancestor that is not a GUIPanel, so only an unbroken chain
		// of panels is searched for a frame cell.
		DrawableObject parentCheck = (DrawableObject) getParent();
		while ((parentCheck != null) && (parentCheck instanceof GUIPanel)) {
			if ( ((GUIPanel) parentCheck).gridCell ) {
				stop = true;
				break;
			}
			parentCheck = (DrawableObject) parentCheck.getParent();
		}

		background.graphics.clear();

		if (stop) {
			background.graphics.clear();
		}
		else {
			// The colour is reset to white first; with a grid, each cell is cleared (when a skin
			// is given) and skinned recursively.
			setColor(1.0f, 1.0f, 1.0f, 1.0f);
			if (cells != null) {
				for (int y = 0; y < rows; y++) {
					for (int x = 0; x < columns; x++) {
						if (skin != null) {
							cells[y][x].setColor(1.0f, 1.0f, 1.0f, 1.0f); // clears color set for changing skins
							cells[y][x].background.graphics.clear();
						}
						cells[y][x].setSkin(skin);
					}
				}
			}

			if (skin != null) {
				// Skinned windows drop the background asset from all nine frame cells.
				if (windowed) {
					cells[0][0].background.graphics.setAsset((Asset) null);
					cells[1][0].background.graphics.setAsset((Asset) null);
					cells[2][0].background.graphics.setAsset((Asset) null);

					cells[0][1].background.graphics.setAsset((Asset) null);
					cells[1][1].background.graphics.setAsset((Asset) null);
					cells[2][1].background.graphics.setAsset((Asset) null);

					cells[0][2].background.graphics.setAsset((Asset) null);
					cells[1][2].background.graphics.setAsset((Asset) null);
					cells[2][2].background.graphics.setAsset((Asset) null);
				}
				else {
					if (!subpanel) {
						background.graphics.clear();
						background.graphics.setAsset((Asset) null);
					}
				}

				// With a skin the drop shadow is removed and set to null, so setSize and draw no
				// longer use it.
				if (shadow != null) {
					removeEmbedded(shadow);
					shadow = null;
				}
				// A sub-panel's parent is cast to GUIPanel here, so sub-panels have to sit under a
				// GUIPanel.
				if ((subpanel) && (!((GUIPanel) parent).windowed)) {
					background.graphics.clear();
					background.graphics.setAsset((Asset) null);
				}
			}
			else {
				// Without a skin padding drops to 0, which removes the snap gap, the minimized
				// height and the extra clip margin that padding supplies.
				padding = 0.0f;
			}
		}

		updateLayout();
	}
	
	
	/**
	 * Turns this panel into a window. The current grid and content move into a new wrapper panel;
	 * this panel gets a fresh 3x3 grid whose centre cell is replaced by the wrapper; the edges get
	 * pixel sizes from padding; and the title bar, buttons, shadow and drag components are added.
	 * minimizable, maximizable and closable must be set beforehand.
	 */
	private void buildWindow() {
		windowed = true;
		focusable = true;

		GUIPanel panel = new GUIPanel("panel");
		panel.subpanel = true;
		panel.rows = rows;
		panel.columns = columns;
		// The wrapper shares the same cells array and content list objects.
		panel.cells = cells;
		panel.children4 = children4;

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				// disposeOnRemove is switched off around removeEmbedded so moving an object to the
				// wrapper does not dispose it, and then switched back on.
				cells[row][col].disposeOnRemove = false;
				removeEmbedded(cells[row][col]);
				panel.embed(cells[row][col]);
				cells[row][col].disposeOnRemove = true;
			}
		}
		for (DrawableObject p : children4) {
			p.disposeOnRemove = false;
			removeEmbedded(p);
			panel.embed(p);
			p.disposeOnRemove = true;
		}

		// This panel keeps no content of its own; setGridSize then replaces cells with the nine
		// frame cells.
		children4 = new ArrayList<DrawableObject>();
		setGridSize(3, 3);

		// These flags mark which sizes are pixels: corners on both axes, top and bottom edges in
		// height, and left and right edges in width. The middle entries stay ratios, so the centre
		// column and row span the parent.
		cells[0][0].heightSet = true;
		cells[0][0].widthSet = true;
		cells[1][0].heightSet = true;
		cells[2][0].heightSet = true;
		cells[2][0].widthSet = true;
		cells[0][1].widthSet = true;
		cells[2][1].widthSet = true;
		cells[0][2].heightSet = true;
		cells[0][2].widthSet = true;
		cells[1][2].heightSet = true;
		cells[2][2].heightSet = true;
		cells[2][2].widthSet = true;
		GUIPanel wrapper = panel;

		// Center cell contains the content passed in
		removeEmbedded(cells[1][1]);
		// The wrapper takes the centre cell's slot after that cell is removed from this panel.
		cells[1][1] = wrapper;
		// floating is set before setFocusable so that enableDrag builds the handler in floating
		// mode, with no drag target and middle-button dragging kept.
		cells[1][1].floating = true;
		cells[1][1].setFocusable(true);
		embed(cells[1][1]);

		// fill gridCell status
		cells[0][0].gridCell = true;
		cells[1][0].gridCell = true;
		cells[2][0].gridCell = true;
		cells[0][1].gridCell = true;
		cells[1][1].gridCell = true;
		cells[2][1].gridCell = true;
		cells[0][2].gridCell = true;
		cells[1][2].gridCell = true;
		cells[2][2].gridCell = true;

		// The names follow the first index as horizontal position; for example, cells[2][0] is the
		// top right cell.
		cells[0][0].name = "top_left_panel";
		cells[1][0].name = "top_center_panel";
		cells[2][0].name = "top_right_panel";
		cells[0][1].name = "center_left_panel";
		cells[1][1].name = "center_panel";
		cells[2][1].name = "center_right_panel";
		cells[0][2].name = "bottom_left_panel";
		cells[1][2].name = "bottom_center_panel";
		cells[2][2].name = "bottom_right_panel";

		// Set grid cell sizes
		final String edges = padding + "|1|" + padding;
		// With the default padding of 24 the spec is "24.0|1|24.0". It has no px suffix, but the
		// flags set above make the 24 values pixels, while the middle 1 stays a ratio of the whole
		// window width or height.
		parseRowHeights(0, edges);
		parseRowHeights(1, edges);
		parseRowHeights(2, edges);

		parseColumnWidths(0, edges);
		parseColumnWidths(1, edges);
		parseColumnWidths(2, edges);

		// add title bar
		cells[1][0].setGridSize(2, 1);
		// The title bar splits into a label cell and a button cell; the button cell's width is
		// marked as pixels before its width is parsed.
		cells[1][0].cells[1][0].widthSet = true;
		if (minimizable && closable) {
			// "-1|50" makes the label cell auto and the button cell 50 px, so on a 300 px title
			// bar the label gets 250. 16 px is used when the window is not both minimizable and
			// closable.
			cells[1][0].parseRowHeights(0, "-1|50");
		}
		else {
			cells[1][0].parseRowHeights(0, "-1|16");
		}

		// add label and controls
		cells[1][0].fixedChild = true;
		cells[1][0].cells[0][0].fixedChild = true;
		cells[1][0].cells[1][0].fixedChild = true;
		// setTitle later replaces this text, reading the label as the first content of this cell.
		cells[1][0].cells[0][0].addContent(new TextLabel("window_title", Asset.load("fnt/terminal_8_2x"), "Window Title"));
		cells[1][0].cells[0][0].setAlignmentByName("left", "center");
		cells[1][0].cells[1][0].setAlignmentByName("left", "center");

		if (minimizable) {
			final Asset minimizeTex = Asset.load("gfx/ui/window_buttons/minimize_btn");
			// When the button texture reports isNeedsReload, a text button stands in for the image
			// button.
			if (minimizeTex.isNeedsReload()) {
				cells[1][0].cells[1][0].addContent(new TextButton("minimize_btn", Asset.load("fnt/pixfont16"), "-"));
			}
			else {
				// Holds the minimize button and the restore button that replaces it
				DrawableObject container = DrawableObject.obtain("minimize_btn");
				// The container and its image button share the name minimize_btn; the press
				// handler finds buttons by these names, starting from the pressed button's
				// parents.
				DrawableObject button = DrawableObject.obtain("minimize_btn");
				button.graphics.setAsset(Asset.load("gfx/ui/window_buttons/minimize_btn"));
				button.graphics.setResource("button_over", Asset.load("gfx/ui/window_buttons/minimize_btn_over"));
				button.graphics.setResource("button_down", Asset.load("gfx/ui/window_buttons/minimize_btn_down"));
				button.addChild(CButton.instance());
				container.embed(button);
				button.initialize();
				BoundingBoxComponent bb = (BoundingBoxComponent)button.getChildNamed("button_bounding_box");
				bb.padding = 2;

				DrawableObject restore = DrawableObject.obtain("restore_btn");
				restore.graphics.setAsset(Asset.load("gfx/ui/window_buttons/restore_btn"));
				restore.graphics.setResource("button_over", Asset.load("gfx/ui/window_buttons/restore_btn_over"));
				restore.graphics.setResource("button_down", Asset.load("gfx/ui/window_buttons/restore_btn_down"));
				restore.addChild(CButton.instance());
				container.embed(restore);
				restore.initialize();
				BoundingBoxComponent bb2 = (BoundingBoxComponent)restore.getChildNamed("button_bounding_box");
				bb2.padding = 2;
				// The restore button starts hidden; pressing minimize or maximize reveals it.
				restore.invisible = true;
				cells[1][0].cells[1][0].addContent(container);
			}
		}
		if ( maximizable ) {
			final Asset maximizeTex = Asset.load("gfx/ui/window_buttons/maximize_btn");
			if (maximizeTex.isNeedsReload()) {
				cells[1][0].cells[1][0].addContent(new TextButton("maximize_btn", Asset.load("fnt/pixfont16"), "+"));
			}
			else {
				// Holds the maximize button and the restore button that replaces it
				DrawableObject container = DrawableObject.obtain("maximize_btn");
				DrawableObject button = DrawableObject.obtain("maximize_btn");
				button.graphics.setAsset(Asset.load("gfx/ui/window_buttons/maximize_btn"));
				button.graphics.setResource("button_over", Asset.load("gfx/ui/window_buttons/maximize_btn_over"));
				button.graphics.setResource("button_down", Asset.load("gfx/ui/window_buttons/maximize_btn_down"));
				button.addChild(CButton.instance());
				container.embed(button);
				button.initialize();
				BoundingBoxComponent bb = (BoundingBoxComponent)button.getChildNamed("button_bounding_box");
				bb.padding = 2;

				DrawableObject restore = DrawableObject.obtain("restore_btn");
				restore.graphics.setAsset(Asset.load("gfx/ui/window_buttons/restore_btn"));
				restore.graphics.setResource("button_over", Asset.load("gfx/ui/window_buttons/restore_btn_over"));
				restore.graphics.setResource("button_down", Asset.load("gfx/ui/window_buttons/restore_btn_down"));
				restore.addChild(CButton.instance());
				container.embed(restore);
				restore.initialize();
				BoundingBoxComponent bb2 = (BoundingBoxComponent)restore.getChildNamed("button_bounding_box");
				bb2.padding = 2;
				restore.invisible = true;
				cells[1][0].cells[1][0].addContent(container);
			}
		}
		if (closable) {
			final Asset closeTex = Asset.load("gfx/ui/window_buttons/close_btn");
			if (closeTex.isNeedsReload()) {
				cells[1][0].cells[1][0].addContent(new TextButton("close_btn", Asset.load("fnt/pixfont16"), "X"));
			}
			else {
				DrawableObject button = DrawableObject.obtain("close_btn");
				button.graphics.setAsset(Asset.load("gfx/ui/window_buttons/close_btn"));
				button.graphics.setResource("button_over", Asset.load("gfx/ui/window_buttons/close_btn_over"));
				button.graphics.setResource("button_down", Asset.load("gfx/ui/window_buttons/close_btn_down"));
				button.addChild(CButton.instance());
				cells[1][0].cells[1][0].addContent(button);
				button.initialize();
				BoundingBoxComponent bb = (BoundingBoxComponent)button.getChildNamed("button_bounding_box");
				bb.padding = 2;
			}
		}

		// Color the content cell
		cells[1][1].setColor(0.10f, 0.10f, 0.10f, 1.0f);

		// Shadow for window
		shadow = (Polygon)Shape.create(ShapeType.BOX, 0.5f);
		// z -9999 keeps the outline behind every frame cell; setSize sets its size.
		shadow.location.set(0f, 0f, -9999.0f);
		shadow.setLineThickness(4.0f, true);
		shadow.color.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		embed(shadow);

		// The window and then the wrapper are laid out, so the sizes printed below reflect the new
		// frame.
		updateLayout();
		panel.updateLayout();
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				// Prints each frame cell's resolved and local sizes to standard error each time a
				// window is built.
				System.err.println("Subpanel " + 
						row + ", " + col + " dimensions: " +
						cells[row][col].getAvailableWidth() + ", " + cells[row][col].getAvailableHeight() +
						". Local: " + cells[row][col].localWidth + ", " + cells[row][col].localHeight
						);
			}
		}
		// Eight edge and corner cells get draggable CButtons with the default drag action off.
		// handleEvent's drag branch compares the event source with these cells to move or resize,
		// and step reads the title bar's button. The centre cell gets a CButton without those
		// settings.
		cells[2][2].addChild(CButton.instance());
		((CButton)cells[2][2].getChildNamed("CButton")).draggable = true;
		((CButton)cells[2][2].getChildNamed("CButton")).useDefaultDragAction = false;
		cells[0][0].addChild(CButton.instance());
		((CButton)cells[0][0].getChildNamed("CButton")).draggable = true;
		((CButton)cells[0][0].getChildNamed("CButton")).useDefaultDragAction = false;
		cells[2][0].addChild(CButton.instance());
		((CButton)cells[2][0].getChildNamed("CButton")).draggable = true;
		((CButton)cells[2][0].getChildNamed("CButton")).useDefaultDragAction = false;
		cells[0][2].addChild(CButton.instance());
		((CButton)cells[0][2].getChildNamed("CButton")).draggable = true;
		((CButton)cells[0][2].getChildNamed("CButton")).useDefaultDragAction = false;
		cells[0][1].addChild(CButton.instance());
		((CButton)cells[0][1].getChildNamed("CButton")).draggable = true;
		((CButton)cells[0][1].getChildNamed("CButton")).useDefaultDragAction = false;
		cells[1][0].addChild(CButton.instance());
		((CButton)cells[1][0].getChildNamed("CButton")).draggable = true;
		((CButton)cells[1][0].getChildNamed("CButton")).useDefaultDragAction = false;
		cells[2][1].addChild(CButton.instance());
		((CButton)cells[2][1].getChildNamed("CButton")).draggable = true;
		((CButton)cells[2][1].getChildNamed("CButton")).useDefaultDragAction = false;
		cells[1][2].addChild(CButton.instance());
		((CButton)cells[1][2].getChildNamed("CButton")).draggable = true;
		((CButton)cells[1][2].getChildNamed("CButton")).useDefaultDragAction = false;
		cells[1][1].addChild(CButton.instance());
	}


	/**
	 * A root panel is moved to the front, while a sub-panel only becomes visible. Each registered
	 * panel that receives gained_focus from another source hides itself in handleEvent.
	 */
	private void gainFocus() {
		if (!subpanel) {
			moveToFront();
		}
		visible = true;
		Event.post(this, EventType.GUI, "gained_focus");
	}


	/**
	 * Clears the preview origin left by dragging, then places the window beside each snap target
	 * with a gap of 2*padding. Example: snapped left against a panel whose max x is 100, with
	 * padding 24, a 200 px wide window is centred at x = 100 + 100 + 48 = 248.
	 */
	private void applySnap() {
		origin.set(0f, 0f);
		
		if (snapLeftPanel != null) {
			location.set((snapLeftPanel.getMaxX() + getScaledWidth() / 2f + padding * 2), location.getY());
		}
		if (snapRightPanel != null) {
			location.set((snapRightPanel.getMinX() - getScaledWidth() / 2f - padding * 2), location.getY());
		}
		if (snapTopPanel != null) {
			location.set(location.getX(), snapTopPanel.getMaxY() + getScaledHeight() / 2f + padding * 2);
		}
		if (snapBottomPanel != null) {
			location.set(location.getX(), snapBottomPanel.getMinY() - getScaledHeight() / 2f - padding * 2);
		}		
	}


	/**
	 * Handles resolution changes, snap and focus bookkeeping, and window drag, rollover, press,
	 * scroll and mouse-up events. Whatever stays unconsumed goes to the base class, and
	 * unconsumed, unthrown events from this panel are dispatched again afterwards.
	 */
	@Override
	public final void handleEvent(Event event) {
		if (event.type == EventType.SYSTEM) {
			// Only root panels with resizable set react. event.data is an Object array whose
			// entries 0 and 1 hold the old resolution and entries 3 and 4 the new one.
			if ((event.message.equals("display_resolution_set"))&&(!subpanel)&&(resizable)) {
				Object[] o = (Object[]) event.data;
				int oldX = (Integer)o[0];
				int oldY = (Integer)o[1];
				int newX = (Integer)o[3];
				int newY = (Integer)o[4];
				// Sizes scale by old divided by new; going from 1280 to 1920 gives 0.667, so a 300
				// px wide panel becomes 200 px.
				float resizeRatioX = (float)oldX / (float)newX;
				float resizeRatioY = (float)oldY / (float)newY;
				
				float sizeX = this.getScaledWidth();
				float sizeY = this.getScaledHeight();
				if (scaleWidth) {
					sizeX *= resizeRatioX;
				}
				if (scaleHeight) {
					sizeY *= resizeRatioY;
				}
				this.setSize(sizeX, sizeY);
				// Without anchors the position scales by the same ratios; otherwise the panel is
				// pinned to the anchored camera edge, with 0.5 px adjustments on the left, right
				// and bottom.
				if ((horizontalAnchor == HorizontalAlign.NONE)&&(verticalAnchor == VerticalAlign.NONE)) {
					this.location.set(resizeRatioX * this.location.getX(), resizeRatioY * this.location.getY());
				}
				else {
					Stage camera = Engine.getCamera(((DrawableObject)getRoot()).cameraId);
					if (horizontalAnchor == HorizontalAlign.LEFT) {
						this.location.set(camera.getMinX() + this.getScaledWidth() / 2f - 0.5f, this.location.getY());
					}
					else if (horizontalAnchor == HorizontalAlign.RIGHT) {
						this.location.set(camera.getMaxX() - this.getScaledWidth() / 2f + 0.5f, this.location.getY());
					}
					else if (horizontalAnchor == HorizontalAlign.CENTER) {
						// A horizontal centre anchor sets both coordinates to 0; a vertical anchor
						// checked next still overrides y.
						this.location.set(0f, 0f);
					}
					
					if (verticalAnchor == VerticalAlign.TOP) {
						this.location.set(this.location.getX(), camera.getMinY() + this.getScaledHeight() / 2f);
					}
					else if (verticalAnchor == VerticalAlign.BOTTOM) {
						this.location.set(this.location.getX(), camera.getMaxY() - this.getScaledHeight() / 2f + 0.5f);
					}
					else if (verticalAnchor == VerticalAlign.CENTER) {
						this.location.set(0f, 0f);
					}
				}
				updateLayout();
				
				// Layout can be finalized on next update step
				layoutPending = true;
			}
		}

		if (event.type == EventType.GUI) {
			// A move by the panel this window docked to breaks that link, so applySnap no longer
			// follows it.
			if (event.message.equals("window_move")) {
				if (event.source == snapLeftPanel) {
					snapLeftPanel = null;
				}
				if (event.source == snapRightPanel) {
					snapRightPanel = null;
				}
				if (event.source == snapTopPanel) {
					snapTopPanel = null;
				}
				if (event.source == snapBottomPanel) {
					snapBottomPanel = null;
				}
			}
			else if (event.source != this) {
				if (event.message.equals("gained_focus")) {
					// Another panel gained focus
					visible = false;
				}
			}
		}
		// The label lets the maximize search leave all its nested loops with break guiEvents; the
		// base-class and re-dispatch steps after this block still run.
		guiEvents:
		if ((event.type == EventType.GUI) && (!event.isThrown())) {
			if (event.message.equals("drag")) {
				// Any drag focuses the panel first.
				gainFocus();

				// Floating panels, such as a window's content wrapper, cancel drags and stop here.
				if (floating) {
					event.cancel();
					return;
				}
				
				float dragX = ((Vector32) event.data).getX();
				float dragY = ((Vector32) event.data).getY();

				// WARNING Only move subcell panels on drag, not root panel!
				if ((event.source == this) && (subpanel) && (!gridCell)) {
					// For a drag it raised itself, a sub-panel that is not a frame cell moves its
					// own origin against the drag.
					this.origin.moveBy(-dragX, -dragY, 0f, 0f, EasingType.CONSTANT);
					this.origin.update(0f);
					event.cancel();
				}
				
				if ((windowed) && (!event.isConsumed())) {
					// A title-bar drag in the move zone moves the window, clears the old snap
					// targets and looks for new ones.
					if ((event.source == cells[1][0]) && (movingCursor) && ( focusable )) {
						location.translate(dragX, dragY);
						dragging = true;
						
						// Check for docking with other GUI panels
						boolean snappedX = false, snappedY = false;
						snapBottomPanel = null;
						snapTopPanel = null;
						snapRightPanel = null;
						snapLeftPanel = null;
						float leftEdge = location.getX() - getScaledWidth() / 2f;
						float rightEdge = location.getX() + getScaledWidth() / 2f;
						float bottomEdge = location.getY() - getScaledHeight() / 2f;
						float topEdge = location.getY() + getScaledHeight() / 2f;
						// Every GUIPanel embedded in the root is checked. The other panel's edges
						// are widened by 2*padding, and panels that do not touch those widened
						// bounds are skipped.
						for (final DrawableObject object : (ArrayList<DrawableObject>) ((DrawableObject) getRoot()).getEmbeddedList()) {
							if ((object != this) && (object instanceof GUIPanel)) {
								GUIPanel panel = (GUIPanel)object;
								float ot = 20f;
								float leftEdge2 = panel.location.getX() - panel.getScaledWidth() / 2f - padding*2;
								float rightEdge2 = panel.location.getX() + panel.getScaledWidth() / 2f + padding*2;
								float bottomEdge2 = panel.location.getY() - panel.getScaledHeight() / 2f - padding*2;
								float topEdge2 = panel.location.getY() + panel.getScaledHeight() / 2f + padding*2;
								
								// Check for overlap
								if (((leftEdge > rightEdge2)||(rightEdge < leftEdge2))||
									((bottomEdge > topEdge2)||(topEdge < bottomEdge2))) {
									continue;
								}
								
								// Check for edge snapping
								float alignLeft = leftEdge - rightEdge2;
								float alignRight = rightEdge - leftEdge2;
								float alignBottom = bottomEdge - topEdge2;
								float alignTop = topEdge - bottomEdge2;
								
								// Within 20 px of an edge, the difference goes into origin as a
								// preview offset and the panel is recorded. Left, right, bottom
								// and top are tried in that order, and at most one matches per
								// panel. Example: leftEdge 253 against rightEdge2 240 gives
								// alignLeft 13, so origin.x becomes 13 and snapLeftPanel is set.
								if (Math.abs(alignLeft) < ot) {
									origin.set(alignLeft, origin.getY());
									snappedX = true;
									snapLeftPanel = panel;
								}
								else if (Math.abs(alignRight) < ot) {
									origin.set(alignRight, origin.getY());
									snappedX = true;
									snapRightPanel = panel;
								}
								else if (Math.abs(alignBottom) < ot) {
									// A match on this window's bottom edge records the other panel
									// as snapTopPanel, and a match on the top edge records it as
									// snapBottomPanel; applySnap reads those fields the same way.
									origin.set(origin.getX(), alignBottom);
									snappedY = true;
									snapTopPanel = panel;
								}
								else if (Math.abs(alignTop) < ot) {
									origin.set(origin.getX(), alignTop);
									snappedY = true;
									snapBottomPanel = panel;
								}
							}
						}
						
						// Axes with no snap reset their part of origin, so an earlier preview does
						// not linger.
						if (!snappedX) {
							origin.set(0.0f, origin.getY());
						}
						if (!snappedY) {
							origin.set(origin.getX(), 0.0f);
						}
						
						updateLayout();
						updateLayout();
						// window_move lets panels snapped to this one drop the link.
						Event.dispatch(new Event(this, EventType.GUI, "window_move"));
					}
					else if ( movable ) {
						// Edge resize: location clamping stays off until mouseup.
						dragging = false;
						dragged = true;
						
						location.useIntClamp = false;
						
						// Signs are flipped so that dragging any edge outward grows the panel; the
						// same flips are undone below for positioning.
						if (event.source == cells[0][0]) {
							dragX = -dragX;
							dragY = -dragY;
						}
						else if (event.source == cells[2][0]) {
							dragY = -dragY;
						}
						else if (event.source == cells[0][2]) {
							dragX = -dragX;
						}
						else if (event.source == cells[1][0]) {
							dragX = 0f;
							dragY = -dragY;
						}
						else if (event.source == cells[1][2]) {
							dragX = 0f;
						}
						else if (event.source == cells[0][1]) {
							dragX = -dragX;
							dragY = 0f;
						}
						else if (event.source == cells[2][1]) {
							dragY = 0f;
						}
						
						// Resize panel to fit new area
						this.setSize(getAvailableWidth() + dragX, getAvailableHeight() + dragY);

						// Back to the raw deltas: moving the centre by half of them keeps the
						// opposite edge fixed. Example: dragging the left edge by -10 grows the
						// width by 10 and moves the centre by -5, so the right edge stays put.
						if (event.source == cells[0][0]) {
							dragX = -dragX;
							dragY = -dragY;
						}
						else if (event.source == cells[2][0]) {
							dragY = -dragY;
						}
						else if (event.source == cells[0][2]) {
							dragX = -dragX;
						}
						else if (event.source == cells[1][0]) {
							dragX = 0f;
							dragY = -dragY;
						}
						else if (event.source == cells[1][2]) {
							dragX = 0f;
						}
						else if (event.source == cells[0][1]) {
							dragX = -dragX;
							dragY = 0f;
						}
						else if (event.source == cells[2][1]) {
							dragY = 0f;
						}

						// Reposition panel if resized from top or left
						location.translate(dragX / 2f, dragY / 2f);

						updateLayout();
						updateLayout();
					}
					// Every drag that reaches a window is cancelled here, whether or not it moved
					// or resized anything.
					event.cancel();
				}
			}
			else if (event.message.equals("rollover")) {
				// Each frame cell sets its resize cursor when movable and cancels the rollover
				// either way.
				if (windowed) {
					if (event.source == cells[0][0]) {
						if ( movable ) {
							Display.setCursorWithHotspot(Asset.load("bolt/gfx/cursor/resize_northwest_southeast"), true);
						}
						event.cancel();
					}
					else if (event.source == cells[2][0]) {
						if ( movable ) {
							Display.setCursorWithHotspot(Asset.load("bolt/gfx/cursor/resize_northeast_southwest"), true);
						}
						event.cancel();
					}
					else if (event.source == cells[2][2]) {
						if ( movable ) {
							Display.setCursorWithHotspot(Asset.load("bolt/gfx/cursor/resize_northwest_southeast"), true);
						}
						event.cancel();
					}
					else if (event.source == cells[0][2]) {
						if ( movable ) {
							Display.setCursorWithHotspot(Asset.load("bolt/gfx/cursor/resize_northeast_southwest"), true);
						}
						event.cancel();
					}
					else if (event.source == cells[0][1]) {
						if ( movable ) {
							Display.setCursorWithHotspot(Asset.load("bolt/gfx/cursor/resize_east_west"), true);
						}
						event.cancel();
					}
					else if (event.source == cells[1][0]) {
						// On the title bar, the mouse's world y chooses the zone: below the title
						// cell's y minus 5 is the top-edge resize zone, anything else the move
						// zone. A non-zero camera id needs the screen position converted through
						// that camera.
						if ( movable && !minimized ) {
							LocationPair mousePosition = InputManager.getMouseState();
							Location loc = mousePosition.first;
							if (((DrawableObject)getRoot()).cameraId!=0) {
								loc = InputManager.screenToWorld(mousePosition.second.getX(), mousePosition.second.getY(), Engine.getCamera(((DrawableObject)getRoot()).cameraId));
							}
			
							overEdge = true;
							float titleY = cells[1][0].location.getPosition()[1];
							if ( loc.getY() < titleY - 5f ) {
								Display.setCursorWithHotspot(Asset.load("bolt/gfx/cursor/resize_north_south"), true);
								movingCursor = false;
							}
							else {
								Display.setCursorWithHotspot(Asset.load("bolt/gfx/cursor/move"), true);
								movingCursor = true;
							}
						}
						else {
							// Immovable or minimized windows get the move zone.
							Display.setCursorWithHotspot(Asset.load("bolt/gfx/cursor/move"), true);
							movingCursor = true;
							overEdge = true;
						}
						event.cancel();
					}
					else if (event.source == cells[2][1]) {
						if ( movable ) {
							Display.setCursorWithHotspot(Asset.load("bolt/gfx/cursor/resize_east_west"), true);
						}
						event.cancel();
					}
					else if (event.source == cells[1][2]) {
						if ( movable ) {
							Display.setCursorWithHotspot(Asset.load("bolt/gfx/cursor/resize_north_south"), true);
						}
						event.cancel();
					}
				}
			}
			else if (event.message.equals("rollout")) {
				if (windowed) {
					// Leaving any part of a window restores the default cursor and ends the title
					// bar hover.
					Display.setCursor(Asset.load("bolt/gfx/cursor/default"));
					overEdge = false;
					event.cancel();
				}
			}
			else if (event.message.equals("press")) {
				// Pressing anything focuses the panel.
				gainFocus();

				if (windowed) {
					// Minimize swaps the pressed button for its restore button, reached through
					// the maximize container when maximize exists, and then collapses the window
					// to its title bar.
					if (event.source.name.equals("minimize_btn")) {
						// minimize
						if ( !minimized ) {
							((DrawableObject) event.source).invisible = true;
							if ( maximizable ) {
								((DrawableObject) event.source.getParent().getParent()).findEmbedded("maximize_btn").findEmbedded("restore_btn").invisible = false;
								((DrawableObject) event.source.getParent().getParent()).findEmbedded("maximize_btn").findEmbedded("maximize_btn").invisible = false;
							}
							else {
								((DrawableObject) event.source.getParent()).findEmbedded("restore_btn").invisible = false;
							}
							minimized = true;
							// Only content that was visible gets the minimized tag, so restore
							// brings back just those objects.
							for (DrawableObject actor: children4) {
								if (!actor.invisible) {
									actor.addTag("minimized");
								}
								actor.invisible = true;
								actor.visible = false;
							}
							// All frame cells outside the top row are hidden, and the top corners
							// stop listening so they cannot resize.
							cells[0][1].invisible = true;
							cells[0][2].invisible = true;
							cells[1][1].invisible = true;
							cells[1][2].invisible = true;
							cells[2][1].invisible = true;
							cells[2][2].invisible = true;
							cells[0][0].enableEventListening = false;
							cells[2][0].enableEventListening = false;
							background.invisible = true;
							savedWidth = getScaledWidth();
							savedHeight = getScaledHeight();
							// The bar is 50 px plus the title label's width wide and padding tall,
							// and the centre moves so the corner at the smaller x and y stays put.
							// Example: 300x200 with an 80 px label and padding 24 becomes 130x24
							// and moves by (-85, -88).
							float length = 50f + cells[1][0].cells[0][0].children4.get(0).getScaledWidth();
							float height = this.padding;
							location.translate((length - getScaledWidth()) / 2f, (height - getScaledHeight()) / 2f);
							setSize(length, height);
							updateLayout();
							updateLayout();
						}
						event.cancel();
					}
					else {
						// Maximize saves the position and size, collapses the window to 1x1 at the
						// origin and searches for the free area beside docked panels.
						if (event.source.name.equals("maximize_btn")) {
							// maximize
							((DrawableObject) event.source).invisible = true;
							((DrawableObject) event.source.getParent()).findEmbedded("restore_btn").invisible = false;
							savedX = location.getX();
							savedY = location.getY();
							restoredWidth = getScaledWidth();
							restoredHeight = getScaledHeight();
							location.set(0f, 0f);
							setSize(1f, 1f);
							
							// Step across the screen until a spot beside the docked panels is found, then grow into it
							float iterateX = location.getX();
							float iterateY = location.getY();
							float lastWidth = getScaledWidth();
							float lastHeight = getScaledHeight();
							// Candidates are the stage objects tagged GUIPanel, each cast to
							// GUIPanel; windowed panels that are closable are skipped at every
							// stage of the search.
							ArrayList<DrawableObject> allPanels = Engine.stage.findObjectsWithTag("GUIPanel", false);
							Stage camera = Engine.getCamera(((DrawableObject)getRoot()).cameraId);
							// First stage: step x left by 30 until the box meets the camera's left
							// edge or a panel that is docked or anchored horizontally; the next x
							// then lies just right of what it met.
							while (true) {
								// Look for a horizontally docked panel overlapping the area
								boolean touching = iterateX - lastWidth / 2f < camera.getMinX();
								float touchRight = camera.getMinX() - 1f;
								float newX2 = iterateX - lastWidth / 2f;
								float newX3 = iterateX + lastWidth / 2f;
								float newY2 = iterateY - lastHeight / 2f;
								float newY3 = iterateY + lastHeight / 2f;
								for (DrawableObject actor: allPanels) {
									if (actor == this) {
										continue;
									}
									GUIPanel panel2 = (GUIPanel)actor;
									if (panel2.closable && panel2.windowed) {
										continue;
									}
									if ((panel2.snapLeftPanel != null)||(panel2.snapRightPanel != null)||
											(panel2.name.equals("screen_left_panel"))||
											(panel2.name.equals("screen_right_panel"))||
											(panel2.horizontalAnchor != HorizontalAlign.NONE)) {
									}
									else {
										continue;
									}
									float checkTL = panel2.location.getX() - panel2.getScaledWidth() / 2f - padding*2;
									float checkTR = panel2.location.getX() + panel2.getScaledWidth() / 2f + padding*2;
									float checkBL = panel2.location.getY() - panel2.getScaledHeight() / 2f - padding*2;
									float checkBR = panel2.location.getY() + panel2.getScaledHeight() / 2f + padding*2;
									
									if (!(newX2 > checkTR) && !(newX3 < checkTL) && !(newY2 > checkBR) && !(newY3 < checkBL)) {
										touching = true;
										touchRight = checkTR;
									}
								}
								
								if (touching) {
									// Example: with the camera's left edge at -640 and nothing
									// docked, the search reaches x = -660 and starts the box at
									// -640 - 1 + 0.5 + 1 = -639.5.
									float nextX = touchRight + lastWidth / 2f + 1f;
									while (true) {
										// Look for a vertically docked panel overlapping the area
										boolean touchingY = iterateY - lastHeight / 2f < camera.getMinY();
										float touchBottom = camera.getMinY() - 1f;
										newX2 = nextX - lastWidth / 2f;
										newX3 = nextX + lastWidth / 2f;
										newY2 = iterateY - lastHeight / 2f;
										newY3 = iterateY + lastHeight / 2f;
										for (DrawableObject actor: allPanels) {
											if (actor == this) {
												continue;
											}
											GUIPanel panel2 = (GUIPanel)actor;
											if (panel2.closable && panel2.windowed) {
												continue;
											}
											if ((panel2.snapTopPanel != null)||(panel2.snapBottomPanel != null)||
													(panel2.name.equals("screen_top_panel"))||
													(panel2.name.equals("screen_bottom_panel"))||
													(panel2.verticalAnchor != VerticalAlign.NONE)) {
											}
											else {
												continue;
											}
											float checkTL = panel2.location.getX() - panel2.getScaledWidth() / 2f - padding*2;
											float checkTR = panel2.location.getX() + panel2.getScaledWidth() / 2f + padding*2;
											float checkBL = panel2.location.getY() - panel2.getScaledHeight() / 2f - padding*2;
											float checkBR = panel2.location.getY() + panel2.getScaledHeight() / 2f + padding*2;
											
											if (!(newX2 > checkTR) && !(newX3 < checkTL) && !(newY2 > checkBR) && !(newY3 < checkBL)) {
												touchingY = true;
												touchBottom = checkBR;
											}
										}
										
										if (touchingY) {
											float nextY = touchBottom + lastHeight / 2f + 1f;
											while (true) {
												// Grow the width until another docked panel is hit
												boolean blocked = nextX + lastWidth / 2f > camera.getMaxX();
												newX2 = nextX - lastWidth / 2f;
												newX3 = nextX + lastWidth / 2f;
												newY2 = nextY - lastHeight / 2f;
												newY3 = nextY + lastHeight / 2f;
												for (DrawableObject actor: allPanels) {
													if (actor == this) {
														continue;
													}
													GUIPanel panel2 = (GUIPanel)actor;
													if (panel2.closable && panel2.windowed) {
														continue;
													}
													if ((panel2.snapLeftPanel != null)||(panel2.snapRightPanel != null)||(panel2.snapTopPanel != null)||(panel2.snapBottomPanel != null)||
															(panel2.name.equals("screen_top_panel"))||
															(panel2.name.equals("screen_bottom_panel"))||
															(panel2.horizontalAnchor != HorizontalAlign.NONE)||(panel2.verticalAnchor != VerticalAlign.NONE)) {
													}
													else {
														continue;
													}
													float checkTL = panel2.location.getX() - panel2.getScaledWidth() / 2f - this.padding*2;
													float checkTR = panel2.location.getX() + panel2.getScaledWidth() / 2f + this.padding*2;
													float checkBL = panel2.location.getY() - panel2.getScaledHeight() / 2f - this.padding*2;
													float checkBR = panel2.location.getY() + panel2.getScaledHeight() / 2f + this.padding*2;
													
													if (!(newX2 > checkTR) && !(newX3 < checkTL) && !(newY2 > checkBR) && !(newY3 < checkBL)) {
														blocked = true;
													}
												}
												
												if (blocked) {
													// The width steps back to the last size that fitted;
													// then the height grows the same way from its
													// smaller-y edge.
													float checkWidth = lastWidth - 1.0f;
													float checkX = nextX - 0.5f;
													while (true) {
														// Grow the height until another docked panel is hit
														boolean blocked2 = nextY + lastHeight / 2f > camera.getMaxY();
														newX2 = checkX - checkWidth / 2f;
														newX3 = checkX + checkWidth / 2f;
														newY2 = nextY - lastHeight / 2f;
														newY3 = nextY + lastHeight / 2f;
														for (DrawableObject actor: allPanels) {
															if (actor == this) {
																continue;
															}
															GUIPanel panel2 = (GUIPanel)actor;
															if (panel2.closable && panel2.windowed) {
																continue;
															}
															if ((panel2.snapLeftPanel != null)||(panel2.snapRightPanel != null)||(panel2.snapTopPanel != null)||(panel2.snapBottomPanel != null)||
																	(panel2.name.equals("screen_top_panel"))||
																	(panel2.name.equals("screen_bottom_panel"))||
																	(panel2.horizontalAnchor != HorizontalAlign.NONE)||(panel2.verticalAnchor != VerticalAlign.NONE)) {
															}
															else {
																continue;
															}
															float checkTL = panel2.location.getX() - panel2.getScaledWidth() / 2f - this.padding*2;
															float checkTR = panel2.location.getX() + panel2.getScaledWidth() / 2f + this.padding*2;
															float checkBL = panel2.location.getY() - panel2.getScaledHeight() / 2f - this.padding*2;
															float checkBR = panel2.location.getY() + panel2.getScaledHeight() / 2f + this.padding*2;
															
															if (!(newX2 > checkTR) && !(newX3 < checkTL) && !(newY2 > checkBR) && !(newY3 < checkBL)) {
																blocked2 = true;
															}
														}
														
														// On the first collision in height, the window takes
														// the found position and the last fitting width and
														// height, and the whole search exits through the
														// label.
														if (blocked2) {
															float checkHeight = lastHeight - 1.0f;
															location.set(checkX, nextY - 0.5f);
															setSize(checkWidth, checkHeight);
															updateLayout();
															updateLayout();
															event.cancel();
															break guiEvents;
														}
														lastHeight += 1.0f;
														nextY += 0.5f;
													}
												}
												lastWidth += 1.0f;
												nextX += 0.5f;
											}
										}
										iterateY -= 30.0f;
									}
								}
								iterateX -= 30.0f;
							}
						}
						// Restore hides the pressed button, brings back its partner, and undoes
						// minimize or maximize depending on minimized.
						if (event.source.name.equals("restore_btn")) {
							// restore
							((DrawableObject) event.source).invisible = true;
							if ( maximizable ) {
								((DrawableObject) event.source.getParent()).findEmbedded("maximize_btn").invisible = false;
							}
							else {
								((DrawableObject) event.source.getParent()).findEmbedded("minimize_btn").invisible = false;
							}
							if ( minimized ) {
								if ( maximizable && minimizable ) {
									((DrawableObject) event.source.getParent().getParent()).findEmbedded("minimize_btn").invisible = false;
									((DrawableObject) event.source.getParent().getParent()).findEmbedded("minimize_btn").findEmbedded("minimize_btn").invisible = false;
								}
								minimized = false;
								for (DrawableObject actor: children4) {
									if (actor.hasTag("minimized")) {
										actor.invisible = false;
										actor.visible = true;
										actor.removeTag("minimized");
									}
								}
								cells[0][1].invisible = false;
								cells[0][2].invisible = false;
								cells[1][1].invisible = false;
								cells[1][2].invisible = false;
								cells[2][1].invisible = false;
								cells[2][2].invisible = false;
								cells[0][0].enableEventListening = true;
								cells[2][0].enableEventListening = true;
								background.invisible = false;
								// Grows back around the same corner that minimize kept fixed.
								location.translate((savedWidth - getScaledWidth()) / 2f, (savedHeight - getScaledHeight()) / 2f);
								setSize(savedWidth, savedHeight);
							}
							else {
								// Not minimized: back to the position and size saved by maximize.
								location.set(savedX, savedY);
								setSize(restoredWidth, restoredHeight);
							}
							updateLayout();
							updateLayout();
							event.cancel();
						}
						else if (event.source.name.equals("close_btn")) {
							// close
							Event attempt = new Event(this, EventType.GUI, "attempt_close");
							// Listeners can veto the close by consuming attempt_close; otherwise
							// the window is killed.
							Event.dispatch(attempt);
							if (!attempt.isConsumed()) {
								kill();
							}
							event.cancel();
						}
					}
				}
			}
			else if ((!event.message.equals("finalize")) && (!event.message.equals("change"))) {
				// Middle-button drags on a floating panel scroll its content by adding to the user
				// offset.
				if (event.message.equals("drag_middle")) {
					if (floating) {
						Vector32 dragDelta = (Vector32) event.data;
						offsetX += dragDelta.getX();
						offsetY += dragDelta.getY();
						arrangeContent();
						gainFocus();
						event.cancel();
					}
				}
				else if (event.message.equals("mouseup")) {
					// A move drag that left a snap preview in origin is committed through
					// applySnap.
					if (((windowed)&&(movingCursor))&&
							((origin.getX() != 0f)||(origin.getY() != 0f))) {
						applySnap();
						event.cancel();
					}
					// Ends an edge resize and turns location clamping back on.
					if (dragged) {
						dragged = false;
						location.useIntClamp = true;
					}
				}
				else if (event.message.equals("set_title")) {
					// Sub-panels pass set_title upward until the root panel handles it.
					if (!subpanel) {
						setTitle((String) event.data);
					}
					else {
						((GUIPanel) parent).handleEvent(event);
					}
				}
			}
			else {
				// finalize and change trigger a relayout and mark the event dirty.
				updateLayout();
				event.markDirty();
			}
		}

		if ((!event.isConsumed())) {
			super.handleEvent(event);
		}

		// notify controllers after we handle GUI event, so that they can respond to our changes
		if ((!event.isConsumed()) && (!event.isThrown())) {
			if (event.source == this) {
				Event.dispatch(event);
			}
		}
	}

	
	/**
	 * Keeps dragging in step with the title bar's CButton, updates the title bar cursor while
	 * hovering, and applies a pending snap.
	 */
	@Override
	public final void step(final float time) {
		super.step(time);
		
		if (windowed) {
			// Reads the CButton that buildWindow attached to the title bar cell.
			dragging = ((CButton) cells[1][0].getChildNamed("CButton")).isDragging();
		}

		if ( windowed && movable && !minimized ) {
			// Same zone test as the rollover handler, repeated every frame while hovering and not
			// dragging, so the cursor follows the mouse within the title bar.
			if ( overEdge ) {
				if ( !dragging ) {
					LocationPair mousePosition = InputManager.getMouseState();
					Location loc = mousePosition.first;
					if (((DrawableObject)getRoot()).cameraId!=0) {
						loc = InputManager.screenToWorld(mousePosition.second.getX(), mousePosition.second.getY(), Engine.getCamera(((DrawableObject)getRoot()).cameraId));
					}
					float titleY = cells[1][0].location.getPosition()[1];
					if ( loc.getY() < titleY - 5f ) {
						Display.setCursorWithHotspot(Asset.load("bolt/gfx/cursor/resize_north_south"), true);
						movingCursor = false;
					}
					else {
						Display.setCursorWithHotspot(Asset.load("bolt/gfx/cursor/move"), true);
						movingCursor = true;
					}
				}
			}
		}
		
		// The snap runs once after a resolution change, in whichever of step or draw comes first.
		if (layoutPending) {
			applySnap();
			layoutPending = false;
		}
	}
	

	/**
	 * Applies a pending snap, truncates location to whole numbers when not moving or resizing, and
	 * draws everything clipped to the panel area through libGDX's ScissorStack.
	 */
	@Override
	public final void draw(final Stage stage) {
		if (layoutPending) {
			applySnap();
			layoutPending = false;
		}
		if ((!dragging) && (!dragged)) {
			location.set((int) location.getX(), (int) location.getY());
		}
		
		// Panels with no grid and no content draw without clipping.
		if ((cells == null) && (children4.isEmpty())) {
			super.draw(stage);
			return;
		}
		
		// Flushing before the scissor is pushed keeps earlier batched drawing unclipped.
		Engine.batch.flush();
		float expand = 0f;
		float cursorX = 0f;
		float cursorY = 0f;
		// The clip area grows by the frame padding on windows and by twice the shadow outline's
		// height, and it starts one outline height before the panel.
		if (windowed) {
			expand += padding * 2f;
		}
		if (shadow != null) {
			expand += shadow.getHeight() * 2f;
			cursorX = -shadow.getHeight();
			cursorY = -shadow.getHeight();
		}

		final float[] position = this.location.getPosition();
		final float cellX = position[0] - getScaledWidth() / 2f + origin.getX();
		final float cellY = position[1] - getScaledHeight() / 2f + origin.getY();
		// One extra pixel is added on each side, and the y coordinate and height are negated
		// before calculateScissors converts the area to screen coordinates. Example: a 300 px wide
		// window with padding 24 and outline height 4 gets a width of ceil(300 + 56 + 2) = 358.
		scissorBounds.x = (float) Math.floor(cellX + cursorX - 1);
		scissorBounds.y = -(float) Math.floor(cellY + cursorY - 1);
		scissorBounds.width = (float) Math.ceil(getScaledWidth() + expand + 2);
		scissorBounds.height = -(float) Math.ceil(getScaledHeight() + expand + 2);
		ScissorStack.calculateScissors(stage.getCamera(), 0, 0, stage.getWidth(), stage.getHeight(), Engine.batch.getTransformMatrix(), scissorBounds, scissorRect);
		// pushScissors returns false when the area leaves nothing to draw, and the panel is then
		// skipped.
		final boolean pushed = ScissorStack.pushScissors(scissorRect);

		if ( pushed ) {
			super.draw(stage);
		}

		// Flushing again before popping keeps everything the panel drew inside the scissor.
		Engine.batch.flush();
		if (pushed) {
			ScissorStack.popScissors();
		}
	}
	
}
