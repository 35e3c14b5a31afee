/* Version header of the TICLANG 3.2.0.LTS compiler installed in this folder. */
#define __STANDIN_COMPILER__ "TICLANG 3.2.0.LTS"
