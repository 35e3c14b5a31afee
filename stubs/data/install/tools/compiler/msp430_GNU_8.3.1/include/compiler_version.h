/* Version header of the GNU 8.3.1 compiler installed in this folder. */
#define __STANDIN_COMPILER__ "GNU 8.3.1"
