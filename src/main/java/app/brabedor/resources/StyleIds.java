/*
 * Holds integer style resource IDs. Widget_Support_CoordinatorLayout alone is set in the static
 * block, so it is read at run time rather than inlined and cannot be a switch case label.
 */
package app.brabedor.resources;

abstract public class StyleIds
{
    public static final int TextAppearance_Compat_Notification = 2131886642;
    public static final int TextAppearance_Compat_Notification_Info = 2131886643;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131886645;
    public static final int TextAppearance_Compat_Notification_Time = 2131886648;
    public static final int TextAppearance_Compat_Notification_Title = 2131886650;
    public static final int Widget_Compat_NotificationActionContainer = 2131886996;
    public static final int Widget_Compat_NotificationActionText = 2131886997;
    public static final int Widget_Support_CoordinatorLayout;

    static
    {
        Widget_Support_CoordinatorLayout = 2131887271;
    }
}
