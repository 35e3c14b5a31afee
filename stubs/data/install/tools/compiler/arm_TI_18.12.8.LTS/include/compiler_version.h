/* Version header of the TI 18.12.8.LTS compiler installed in this folder. */
#define __STANDIN_COMPILER__ "TI 18.12.8.LTS"
