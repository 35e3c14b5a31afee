/* Version header of the TI 20.2.7.LTS compiler installed in this folder. */
#define __STANDIN_COMPILER__ "TI 20.2.7.LTS"
