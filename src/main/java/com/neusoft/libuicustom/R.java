package com.neusoft.libuicustom;

public final class R {
    public static final class anim {
        public static final int popmenu_hide=0x7f050023;
        public static final int popmenu_show=0x7f050024;
        public static final int snap_loading_animation=0x7f050032;
    }
    public static final class attr {
        public static final int actionSheetBackground=0x7f01001e;

		public static final int cancelButtonBackground=0x7f01001f;
		public static final int cancelButtonMarginTop=0x7f010028;
		public static final int cancelButtonTextColor=0x7f010024;
		public static final int otherButtonBottomBackground=0x7f010022;
		public static final int otherButtonMiddleBackground=0x7f010021;
		public static final int otherButtonSingleBackground=0x7f010023;
		public static final int otherButtonSpacing=0x7f010027;
		public static final int otherButtonTextColor=0x7f010025;
		public static final int otherButtonTopBackground=0x7f010020;
        public static final int actionSheetPadding=0x7f010026;
        public static final int actionSheetStyle=0x7f01002a;
        public static final int actionSheetTextSize=0x7f010029;
        public static final int border_color=0x7f01003d;
        public static final int border_width=0x7f01003c;
        
        public static final int colorButtonBackgroundColor=0x7f0100ac;  //ColorButton的背景色
        public static final int formRowLabel=0x7f0100ae;				//FormRow的title
        public static final int formRowRightImage=0x7f0100af;		//FormRow右侧图片
        public static final int formRowRightImageDisabled=0x7f0100b0; //FormRow右侧图片未使能状态
        public static final int formRowClickable=0x7f0100b1;			 // FormRow是否可点击
        public static final int formRowEnabled=0x7f0100b2;			// FormRow是否为enabled
        public static final int formRowLayout=0x7f0100b3;     // FormRow的布局样式
        public static final int formRowText=0x7f0100ad;          //FormRow的内容
        
        public static final int iconButtonTitle=0x7f0100b4; //IconButton标题
        public static final int iconButtonBackground=0x7f0100b5; //IconButton图标
        
        public static final int gridItemLayout=0x7f0100b6;// IconTextGridView显示的每个表格的布局样式标识。
        public static final int gridBorderColor=0x7f0100b7; // IconTextGridView表格的分割线颜色
        public static final int gridBorderWidth=0x7f0100b8;  // IconTextGridView表格的分割线宽度
        public static final int switchOpenImage=0x7f0100b9; // SwitchButton 状态为打开时显示的图片。
        public static final int switchCloseImage=0x7f0100ba; // SwitchButton 状态为关闭时显示的图片。
        public static final int switchStatus=0x7f0100bb;     // SwitchButton开关的初始状态
        public static final int titleBarTitle=0x7f0100bc; //TitleBar 标题
        public static final int titleBarRightText=0x7f0100bd; //TitleBar 右侧按钮标题
        public static final int titleBarRightTextColor=0x7f0100be; // TitleBar 右侧按钮标题颜色
        public static final int titleBarLeftTextColor=0x7f0100bf; // TitleBar 左侧按钮标题颜色
        public static final int titleBarLeftText=0x7f0100c0; // TitleBar 左侧按钮标题
        public static final int titleBarLeftImage=0x7f0100c1; // TitleBar 左侧按钮图标
        public static final int titleBarRightImage=0x7f0100c2; // TitleBar 右侧按钮图标
        public static final int titleBarBackground=0x7f0100c3; // TitleBar背景色
        public static final int titleBarBottomLineBackground=0x7f0100c4; // TitleBar底部横线颜色
        public static final int titleBarHideLeftImage=0x7f0100c5; // TitleBar 是否隐藏左侧按钮图标
        public static final int titleBarHideRightImage=0x7f0100c6; // TitleBar 是否隐藏右侧按钮图标
    }
    public static final class color {
        public static final int black=0x7f0e0012;
        public static final int common_row_spliter_bg=0x7f0e0035;
        public static final int confirm_dlg_line=0x7f0e0036;
        public static final int confirm_dlg_txt=0x7f0e0037;
        public static final int formrow_label=0x7f0e004f;
        public static final int formrow_text=0x7f0e0050;
        public static final int grid_line=0x7f0e0054;
        public static final int grid_task_add_bg=0x7f0e0055;
        public static final int item_click=0x7f0e0068;
        public static final int pop_menu_bg=0x7f0e0094;
        public static final int pop_menu_border=0x7f0e0095;
        public static final int pop_menu_title=0x7f0e0096;
        public static final int top_bar_bottom_line=0x7f0e00bc;
        public static final int top_bar_normal_bg=0x7f0e00bd;
        public static final int top_bar_text_default=0x7f0e00be;
        public static final int top_bar_title=0x7f0e00bf;
        public static final int white=0x7f0e00c3;
        public static final int xlist_title_color=0x7f0e00c5;
    }
    public static final class dimen {
        public static final int common_row_spliter_gap=0x7f08006b;
        public static final int common_row_spliter_height=0x7f08006c;
        public static final int footer_height=0x7f080075; //FooterView 高度
        public static final int footer_padding=0x7f080076; //FooterView 字体距上方距离
        public static final int header_height=0x7f080078; //HeaderView 高度
        public static final int height_context_menu_row=0x7f08007a; //ContextMenu带边框height
        public static final int height_pop_menu_border=0x7f08007b; //PopupMenu border
        public static final int height_pop_menu_row=0x7f08007c;     //PopupMenu带边框height
        public static final int height_pop_menu_row_img=0x7f08007d; //PopupMenu image height
        public static final int height_pop_menu_row_line=0x7f08007e; // PopupMenu 底部横线
        public static final int height_top_bar=0x7f080080; //TobBar 高度。
        public static final int height_top_bar_bottom_line=0x7f080081;     //TopBar底部边线高度。
        public static final int size_formrow_label=0x7f0800b0; //FormRow标题文字大小
        public static final int size_formrow_text=0x7f0800b1;  //FormRow文字大小
        public static final int size_pop_menu_row_title=0x7f0800b2; //PopupMenu中的文字大小
        public static final int size_top_bar_text=0x7f0800b3;   //TopBar文字大小。
        public static final int size_top_bar_title=0x7f0800b4; //TopBar标题文字大小。
        public static final int size_top_bar_txt_padding=0x7f0800b5;
        public static final int width_context_menu_row=0x7f0800bd; //ContextMenu带边框width
        public static final int width_pop_menu_row=0x7f0800be;     //PopupMenu带边框width
    }
    public static final class drawable {
        public static final int actionsheet_bottom_normal=0x7f020040;
        public static final int actionsheet_bottom_pressed=0x7f020041;
        public static final int actionsheet_cancel_bt_bg=0x7f020042;
        public static final int actionsheet_middle_normal=0x7f020043;
        public static final int actionsheet_middle_pressed=0x7f020044;
        public static final int actionsheet_other_bt_bg=0x7f020045;
        public static final int actionsheet_single_normal=0x7f020046;
        public static final int actionsheet_single_pressed=0x7f020047;
        public static final int actionsheet_top_normal=0x7f020048;
        public static final int actionsheet_top_pressed=0x7f020049;
        public static final int arrow_down=0x7f020067;
        public static final int arrow_up=0x7f020069;
		public static final int gicon_add=0x7f0204d0;
		public static final int icon_search=0x7f020546;
		public static final int icon_status_send_fail=0x7f020547;
		public static final int ios7_switch_off=0x7f020561;
		public static final int ios7_switch_on=0x7f020562;
        public static final int no_data_tip_refresh=0x7f020598;
        public static final int selector_toggle=0x7f02064e;
        public static final int share_dialog_friend=0x7f02065c;
        public static final int share_dialog_icon=0x7f02065d;
        public static final int share_dialog_message=0x7f02065e;
        public static final int share_dialog_wechat=0x7f02065f;
        public static final int slt_as_ios7_cancel_bt=0x7f020668;
        public static final int slt_as_ios7_other_bt_bottom=0x7f020669;
        public static final int slt_as_ios7_other_bt_middle=0x7f02066a;
        public static final int slt_as_ios7_other_bt_single=0x7f02066b;
        public static final int slt_as_ios7_other_bt_top=0x7f02066c;
        public static final int snap_color_button_bg=0x7f02066f;
        public static final int snap_color_button_bg_disabled=0x7f020670;
        public static final int snap_common_tab_bg=0x7f020671;
        public static final int snap_confirm_dialog_bg=0x7f020672;
        public static final int snap_confirm_dialog_button=0x7f020673;
        public static final int snap_confirm_dialog_button_cancel=0x7f020674;
        public static final int snap_loading_bg=0x7f020678;
        public static final int snap_loading_img=0x7f020679;
        public static final int snap_popmenu_bg=0x7f02067c;
        public static final int snap_slidetab_bg_press=0x7f02067d;
		public static final int task_application_selector=0x7f0206a1;
        public static final int task_application_selector_add=0x7f0206a2;
        public static final int toggle_down=0x7f0206c8;
        public static final int toggle_up=0x7f0206c9;

    }
    public static final class id {
        public static final int ACTION_SHEET_BG_VIEW_ID=0x7f0f0000;
        public static final int ACTION_SHEET_CANCEL_BUTTON_ID=0x7f0f0001;
        public static final int ACTION_SHEET_ID=0x7f0f0002;
        public static final int bottom_line=0x7f0f0118;
        public static final int btnCancel=0x7f0f00f3;
        public static final int btnOk=0x7f0f00f2;
        public static final int close=0x7f0f005e;
        public static final int colorButton=0x7f0f058b;
        public static final int con_row=0x7f0f0597;
        public static final int footer_arrow=0x7f0f0626;
        public static final int footer_hint_text=0x7f0f0625;
        public static final int footer_progressbar=0x7f0f0624;
        public static final int head_space=0x7f0f05a0;
        public static final int header_arrow=0x7f0f062c;
        public static final int header_content=0x7f0f0627;
        public static final int header_hint_text=0x7f0f0629;
        public static final int header_hint_time=0x7f0f062a;
        public static final int header_progressbar=0x7f0f062b;
        public static final int header_text_layout=0x7f0f0628;
        public static final int imgLoading=0x7f0f058f;
        public static final int img_icon=0x7f0f058c;
        public static final int iv_switch_close=0x7f0f059f;
        public static final int iv_switch_open=0x7f0f059e;
        public static final int left_image=0x7f0f0115;
        public static final int left_layout=0x7f0f0599;
        public static final int left_text=0x7f0f05a1;
        public static final int list_item_text=0x7f0f062d;
        public static final int open=0x7f0f005f;
        public static final int progressBar1=0x7f0f0592;
        public static final int right_image=0x7f0f01ce;
        public static final int right_layout=0x7f0f01cd;
        public static final int right_text=0x7f0f05a2;
        public static final int rl_content=0x7f0f059d;
        public static final int root=0x7f0f0114;
        public static final int share_dialog_cancel=0x7f0f0596;
        public static final int share_dialog_friend=0x7f0f0594;
        public static final int share_dialog_message=0x7f0f0595;
        public static final int share_dialog_wechat=0x7f0f0593;
        public static final int snapDlgView=0x7f0f058e;
        public static final int snap_context_menu=0x7f0f058a;
        public static final int snap_pop_menu=0x7f0f059c;
        public static final int tipImage=0x7f0f0590;
        public static final int tipText=0x7f0f0591;
        public static final int title=0x7f0f0073;
        public static final int tvContent=0x7f0f0589;
        public static final int tvTitle=0x7f0f0588;
        public static final int tv_label=0x7f0f059a;
        public static final int tv_text=0x7f0f059b;
        public static final int tv_title=0x7f0f058d;
        public static final int v_line=0x7f0f0598;
    }
    public static final class layout {
        public static final int snap_alert_dialog=0x7f040156;
        public static final int snap_confirm_dialog=0x7f040157;
        public static final int snap_context_menu_dialog=0x7f040158;
        public static final int snap_icon_button=0x7f040159;
        public static final int snap_loading_dialog=0x7f04015a;
        public static final int snap_no_data_tip=0x7f04015b;
        public static final int snap_progress_dialog=0x7f04015c;
        public static final int snap_share_dialog=0x7f04015d;
        public static final int snap_widget_context_menu_row=0x7f04015e;
        public static final int snap_widget_form_row=0x7f04015f;
        public static final int snap_widget_form_row_oneline_label_text=0x7f040160;
        public static final int snap_widget_form_row_oneline_text_label=0x7f040161;
        public static final int snap_widget_gridview_item_icon_text=0x7f040162;
        public static final int snap_widget_gridview_item_icon_text_contact_friend=0x7f040163;
        public static final int snap_widget_gridview_item_icon_text_task=0x7f040164;
        public static final int snap_widget_gridview_item_icon_text_task_add=0x7f040165;
        public static final int snap_widget_popup_menu=0x7f040166;
        public static final int snap_widget_popup_menu_row2=0x7f040167;
        public static final int snap_widget_switch_button=0x7f040168;
        public static final int snap_widget_title_bar=0x7f040169;
        public static final int toggle_button=0x7f04018e;
        public static final int vw_footer=0x7f040193;
        public static final int vw_header=0x7f040194;
        public static final int vw_list_item=0x7f040195;
    }
    public static final class string {
        public static final int footer_hint_load_normal=0x7f0700ee;
        public static final int footer_hint_load_ready=0x7f0700ef;
        public static final int header_hint_refresh_loading=0x7f07010d;
        public static final int header_hint_refresh_normal=0x7f07010e;
        public static final int header_hint_refresh_ready=0x7f07010f;
        public static final int header_hint_refresh_time=0x7f070110;
    }
    public static final class style {
        public static final int ActionSheetStyleiOS7=0x7f090073;
		public static final int pop_menu_anim_style=0x7f090146;
		public static final int share_dialog=0x7f09014b;
		public static final int snap_confirm_dialog=0x7f09014c;
		public static final int snap_loading_dialog=0x7f09014d;
    }
    public static final class styleable {
        public static final int[] ActionSheet={
        	R.attr.actionSheetBackground,
        	R.attr.cancelButtonBackground,
        	R.attr.otherButtonTopBackground,
        	R.attr.otherButtonMiddleBackground,
        	R.attr.otherButtonBottomBackground,
        	R.attr.otherButtonSingleBackground,
        	R.attr.cancelButtonTextColor,
        	R.attr.otherButtonTextColor,
        	R.attr.actionSheetPadding,
        	R.attr.otherButtonSpacing,
        	R.attr.cancelButtonMarginTop,
        	R.attr.actionSheetTextSize
        };
        public static final int ActionSheet_actionSheetBackground=0;
        public static final int ActionSheet_cancelButtonBackground=1;
        public static final int ActionSheet_otherButtonTopBackground=2;
        public static final int ActionSheet_otherButtonMiddleBackground=3;
        public static final int ActionSheet_otherButtonBottomBackground=4;
        public static final int ActionSheet_otherButtonSingleBackground=5;
        public static final int ActionSheet_cancelButtonTextColor=6;
        public static final int ActionSheet_otherButtonTextColor=7;
        public static final int ActionSheet_actionSheetPadding=8;
        public static final int ActionSheet_otherButtonSpacing=9;
        public static final int ActionSheet_cancelButtonMarginTop=10;
        public static final int ActionSheet_actionSheetTextSize=11;
        public static final int[] ActionSheets={
        	R.attr.actionSheetStyle
        };
        public static final int ActionSheets_actionSheetStyle=0;
        public static final int[] CircleImageView={
            R.attr.border_width,
            R.attr.border_color
        };
        public static final int CircleImageView_border_width=0;
        public static final int CircleImageView_border_color=1;
        
        public static final int[] SnapColorButton={R.attr.colorButtonBackgroundColor};
        public static final int SnapColorButton_colorButtonBackgroundColor = 0;
        public static final int[] SnapFormRow={
            R.attr.formRowText,
            R.attr.formRowLabel,
            R.attr.formRowRightImage,
            R.attr.formRowRightImageDisabled,
            R.attr.formRowClickable,
            R.attr.formRowEnabled,
            R.attr.formRowLayout
        };		
        public static final int SnapFormRow_formRowText = 0;
        public static final int SnapFormRow_formRowLabel = 1;
        public static final int SnapFormRow_formRowRightImage = 2;
        public static final int SnapFormRow_formRowRightImageDisabled = 3;
        public static final int SnapFormRow_formRowClickable = 4 ;
        public static final int SnapFormRow_formRowEnabled = 5;
        public static final int SnapFormRow_formRowLayout = 6;
        
        public static final int[] SnapIconButton={
        	R.attr.iconButtonTitle,
        	R.attr.iconButtonBackground
        };
        public static final int SnapIconButton_iconButtonTitle = 0;
        public static final int SnapIconButton_iconButtonBackground = 1;
        public static final int[] SnapIconTextGridView={
            R.attr.gridItemLayout,
            R.attr.gridBorderColor,
            R.attr.gridBorderWidth,
        };
        public static final int SnapIconTextGridView_gridItemLayout = 0;// IconTextGridView显示的每个表格的布局样式标识。
        public static final int SnapIconTextGridView_gridBorderColor = 1; // IconTextGridView表格的分割线颜色
        public static final int SnapIconTextGridView_gridBorderWidth = 2;  // IconTextGridView表格的分割线宽度
        public static final int[] SnapNoDataTip={
        	android.R.attr.src,
        	android.R.attr.text
        };
        public static final int SnapNoDataTip_android_src=0;
        public static final int SnapNoDataTip_android_text=1;
        
        public static final int[] SnapSwitchButton={
            R.attr.switchOpenImage,
            R.attr.switchCloseImage,
            R.attr.switchStatus
        };
        public static final int SnapSwitchButton_switchOpenImage = 0; // SwitchButton 状态为打开时显示的图片。
        public static final int SnapSwitchButton_switchCloseImage = 1; // SwitchButton 状态为关闭时显示的图片。
        public static final int SnapSwitchButton_switchStatus = 2; //SwitchButton开关的初始状态
        public static final int[] SnapTitleBar={
            R.attr.titleBarTitle,
            R.attr.titleBarRightText,
            R.attr.titleBarRightTextColor,
            R.attr.titleBarLeftTextColor,
            R.attr.titleBarLeftText,
            R.attr.titleBarLeftImage,
            R.attr.titleBarRightImage,
            R.attr.titleBarBackground,
            R.attr.titleBarBottomLineBackground,
            R.attr.titleBarHideLeftImage,
            R.attr.titleBarHideRightImage
        };
        public static final int SnapTitleBar_titleBarTitle = 0; //TitleBar 标题
        public static final int SnapTitleBar_titleBarRightText = 1; //TitleBar 右侧按钮标题
        public static final int SnapTitleBar_titleBarRightTextColor = 2; // TitleBar 右侧按钮标题颜色
        public static final int SnapTitleBar_titleBarLeftTextColor = 3; // TitleBar 左侧按钮标题颜色
        public static final int SnapTitleBar_titleBarLeftText = 4; // TitleBar 左侧按钮标题
        public static final int SnapTitleBar_titleBarLeftImage = 5; // TitleBar 左侧按钮图标
        public static final int SnapTitleBar_titleBarRightImage = 6; // TitleBar 右侧按钮图标
        public static final int SnapTitleBar_titleBarBackground = 7; // TitleBar背景色
        public static final int SnapTitleBar_titleBarBottomLineBackground = 8; // TitleBar底部横线颜色
        public static final int SnapTitleBar_titleBarHideLeftImage = 9; // TitleBar 是否隐藏左侧按钮图标
        public static final int SnapTitleBar_titleBarHideRightImage = 10; // TitleBar 是否隐藏右侧按钮图标
    }
}
