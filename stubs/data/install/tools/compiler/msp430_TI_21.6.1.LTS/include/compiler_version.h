/* Version header of the TI 21.6.1.LTS compiler installed in this folder. */
#define __STANDIN_COMPILER__ "TI 21.6.1.LTS"
